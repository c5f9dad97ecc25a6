package ZenlaRo;

/** WHEN MATCHED THEN DELETE of a MERGE. */
public class DeleteAction {
}
