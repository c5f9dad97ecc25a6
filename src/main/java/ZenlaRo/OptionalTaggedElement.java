package ZenlaRo;

/**
 * An optional context-tagged element kept as its content bytes (unique identifiers, extensions).
 */
public class OptionalTaggedElement extends EncodedElement {
}
