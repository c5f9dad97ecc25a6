/*
 * Declares an adapter subclass that adds nothing to its parent Adapter.
 */
package ZenlaRo;

class BaseAdapter extends Adapter {
}
