/*
 * Holds a column's type, sizes and flags parsed from a JSON descriptor. parse reads each top-level
 * member only when it is present, so absent members keep the Java defaults of null, 0 and false.
 */
package ZenlaRo;

class DataTypeInfo
 {
	public String type;
	public int precision, scale, length, byteLength;
	public boolean nullable, fixed;

	/// Creates one from a serialized JSON column descriptor
	public static DataTypeInfo parse(String json) throws SnowflakeException
	{
		JsonPathReader parser = new JsonPathReader();
		parser.setConfig("StringProcessingOptions=3");
		parser.setStrict(true);
		parser.setInput(json);
		parser.parse();
		DataTypeInfo metadata = new DataTypeInfo();
		if (parser.hasPath("$.type"))
		{
			parser.setPath("$.type");
			metadata.type = parser.getValue();
			// FIXED is renamed NUMBER; other type names are kept as given.
			if (StringHelper.equalsIgnoreCase(metadata.type, "FIXED"))
			{
				metadata.type = "NUMBER";
			}
		}
		if (parser.hasPath("$.precision"))
		{
			parser.setPath("$.precision");
			// Values that fail to parse fall back to 0.
			metadata.precision = StringHelper.parseInt(parser.getValue(),0);
		}
		if (parser.hasPath("$.scale"))
		{
			parser.setPath("$.scale");
			metadata.scale = StringHelper.parseInt(parser.getValue(),0);
		}
		if (parser.hasPath("$.length"))
		{
			parser.setPath("$.length");
			metadata.length = StringHelper.parseInt(parser.getValue(),0);
		}
		if (parser.hasPath("$.byteLength"))
		{
			parser.setPath("$.byteLength");
			metadata.byteLength = StringHelper.parseInt(parser.getValue(),0);
		}
		if (parser.hasPath("$.nullable"))
		{
			parser.setPath("$.nullable");
			// A nullable value that is not a recognized boolean counts as true, while fixed falls
			// back to false.
			metadata.nullable = StringHelper.toBoolean(parser.getValue(), true);
		}
		if (parser.hasPath("$.fixed"))
		{
			parser.setPath("$.fixed");
			metadata.fixed = StringHelper.toBoolean(parser.getValue(),false);
		}
		return metadata;
	}
		
}
