package ZenlaRo;

class ColumnMetadata
 {
	public String type;
	public int precision, scale, length, byteLength;
	public boolean nullable, fixed;

	/// Creates one from a serialized JSON column descriptor
	public static ColumnMetadata parse(String json) throws SnowflakeException
	{
		JsonPathReader parser = new JsonPathReader();
		parser.setConfig("StringProcessingOptions=3");
		parser.setStrict(true);
		parser.setInput(json);
		parser.parse();
		ColumnMetadata metadata = new ColumnMetadata();
		// Absent fields keep Java defaults: null type, 0 for the numbers and false for the flags.
		if (parser.hasPath("$.type"))
		{
			parser.select("$.type");
			metadata.type = parser.getValue();
			if (StringHelper.equalsIgnoreCase(metadata.type, "FIXED"))
			{
				// FIXED is renamed NUMBER so callers see one name for numeric columns.
				metadata.type = "NUMBER";
			}
		}
		if (parser.hasPath("$.precision"))
		{
			parser.select("$.precision");
			metadata.precision = StringHelper.toInt(parser.getValue(),0);
		}
		if (parser.hasPath("$.scale"))
		{
			parser.select("$.scale");
			metadata.scale = StringHelper.toInt(parser.getValue(),0);
		}
		if (parser.hasPath("$.length"))
		{
			parser.select("$.length");
			metadata.length = StringHelper.toInt(parser.getValue(),0);
		}
		if (parser.hasPath("$.byteLength"))
		{
			parser.select("$.byteLength");
			metadata.byteLength = StringHelper.toInt(parser.getValue(),0);
		}
		if (parser.hasPath("$.nullable"))
		{
			parser.select("$.nullable");
			// A present but unparsable nullable value counts as true.
			metadata.nullable = StringHelper.parseBoolean(parser.getValue(), true);
		}
		if (parser.hasPath("$.fixed"))
		{
			parser.select("$.fixed");
			metadata.fixed = StringHelper.parseBoolean(parser.getValue(),false);
		}
		return metadata;
	}
		
}
