package ZenlaRo;

/**
 * The serial number of a certificate: a DER INTEGER.
 */
public class SerialNumberElement extends IntegerElement {
}
