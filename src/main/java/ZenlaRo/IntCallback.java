package ZenlaRo;

/**
 * Callback that receives an int.
 */
interface IntCallback {

	/**
	 * @param value the int.
	 */
	void onValue(int value);
}
