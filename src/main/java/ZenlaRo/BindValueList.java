package ZenlaRo;

import java.util.ArrayList;

/**
 * The values bound to one execution of a statement, one per parameter.
 */
class BindValueList extends ArrayList<BindValue>
{
}
