/*
 * Parses a comma-separated option string for an HTTP test into public fields, and writes the set
 * options back out as such a string. parse also reads the named test file, if it exists, to choose
 * the line separator. toString emits the separator and file name after the boolean options. Fields
 * are public and parse sets them directly; nothing checks them afterwards.
 */
package ZenlaRo;

import java.io.File;

public class HttpTestOptions {

	public Boolean matchStatus = null;
	public Boolean matchBody = null;
	public boolean statusCode;
	public boolean responseHeaders;
	public boolean requestHeaders;
	public boolean responseLines;
	public boolean requestLines;
	public boolean validateUrl;
	public boolean validateHttpMethod;
	public boolean caseSensitive;
	public boolean ignoreOrder;
	public boolean validateRequestHeaders;
	public boolean encodeRequest;
	public boolean encodeResponse;
	public boolean resetConnection;
	public boolean interrupted;
	public String skipHeaders;
	public String skipUrlParameters;
	public String skipRequestElements;
	public String lineSeparator;
	public String httpTestFile;
	public String requestEncoding;
	public String responseEncoding;
	public String comment;
	public ByteAccumulator options = new ByteAccumulator();

	/**
	 * Returns a new instance on every call. A null or empty s turns on only requestLines and
	 * responseLines, while any other s turns on only the options it names, so "StatusCode" alone
	 * leaves both line options false.
	 */
	public static HttpTestOptions parse(String httpTestFile, String s) throws SnowflakeException {
		String fileContent = null;
		HttpTestOptions options = new HttpTestOptions();
		// A missing file is not an error here; fileContent then stays null and the separator keeps
		// its default.
		boolean fileExists = new File(httpTestFile).exists();
		if (fileExists) {
			fileContent = StringHelper.readFile(httpTestFile, "utf-8");
		}
		options.lineSeparator = "\r\n";
		// The fileExists check must come first so that null content is never examined. Example:
		// content "a\nb" gives "\n", while content with any "\r\n", or a missing file, keeps
		// "\r\n".
		if (fileExists && !fileContent.contains("\r\n") && fileContent.contains("\n")) {
			options.lineSeparator = "\n";
		}
		options.httpTestFile = httpTestFile;
		if (StringHelper.isNullOrEmpty(s)) {
			options.requestLines = true;
			options.responseLines = true;
			return options;
		}
		// Tokens that match no branch are skipped without error, and a repeated boolean token just
		// sets the same field again.
		for (String o : StringHelper.split(s, ",")) {
			if (StringHelper.equalsIgnoreCase(o, "StatusCode")) {
				options.statusCode = true;
			}
			else if (StringHelper.equalsIgnoreCase(o, "RequestHeaders")) {
				options.requestHeaders = true;
			}
			else if (StringHelper.equalsIgnoreCase(o, "ResponseHeaders")) {
				options.responseHeaders = true;
			}
			else if (StringHelper.equalsIgnoreCase(o, "RequestLines")) {
				options.requestLines = true;
			}
			else if (StringHelper.equalsIgnoreCase(o, "ResponseLines")) {
				options.responseLines = true;
			}
			else if (StringHelper.equalsIgnoreCase(o, "ValidateUrl")) {
				options.validateUrl = true;
			}
			else if (StringHelper.equalsIgnoreCase(o, "ValidateHttpMethod")) {
				options.validateHttpMethod = true;
			}
			else if (StringHelper.equalsIgnoreCase(o, "ValidateRequestHeaders")) {
				options.validateRequestHeaders = true;
			}
			else if (StringHelper.equalsIgnoreCase(o, "IgnoreOrder")) {
				options.ignoreOrder = true;
			}
			else if (StringHelper.equalsIgnoreCase(o, "CaseSensitive")) {
				options.caseSensitive = true;
			}
			else if (StringHelper.equalsIgnoreCase(o, "EncodeRequest")) {
				options.encodeRequest = true;
			}
			else if (StringHelper.equalsIgnoreCase(o, "EncodeResponse")) {
				options.encodeResponse = true;
			}
			else if (StringHelper.equalsIgnoreCase(o, "RessetConnection")) {
				options.resetConnection = true;
			}
			else if (StringHelper.equalsIgnoreCase(o, "Interrupted")) {
				options.interrupted = true;
			}
			else if (StringHelper.startsWith(o, "SkipURLParameters=", true)) {
				// Value options keep the text after the prefix, e.g. "SkipURLParameters=a;b"
				// stores "a;b"; if a key repeats, the last token wins.
				options.skipUrlParameters = o.substring("SkipURLParameters=".length());
			}
			else if (StringHelper.startsWith(o, "SkipRequestElements=", true)) {
				options.skipRequestElements = o.substring("SkipRequestElements=".length());
			}
			else if (StringHelper.startsWith(o, "SkipHeaders=", true)) {
				options.skipHeaders = o.substring("SkipHeaders=".length());
			}
		}
		return options;
	}

	/**
	 * Emits names in a fixed order, booleans first and then key=value pairs, so the output order
	 * need not match the input. matchStatus, matchBody, comment, the encodings and options are
	 * never written.
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		if (statusCode) {
			s.append("StatusCode");
		}
		if (requestHeaders) {
			appendSeparator(s);
			s.append("RequestHeaders");
		}
		if (responseHeaders) {
			appendSeparator(s);
			s.append("ResponseHeaders");
		}
		if (requestLines) {
			appendSeparator(s);
			s.append("RequestLines");
		}
		if (responseLines) {
			appendSeparator(s);
			s.append("ResponseLines");
		}
		if (validateUrl) {
			appendSeparator(s);
			s.append("ValidateUrl");
		}
		if (validateHttpMethod) {
			appendSeparator(s);
			s.append("ValidateHttpMethod");
		}
		if (ignoreOrder) {
			appendSeparator(s);
			s.append("IgnoreOrder");
		}
		if (validateRequestHeaders) {
			appendSeparator(s);
			s.append("ValidateRequestHeaders");
		}
		if (caseSensitive) {
			appendSeparator(s);
			s.append("CaseSensitive");
		}
		if (encodeRequest) {
			appendSeparator(s);
			s.append("EncodeRequest");
		}
		if (encodeResponse) {
			appendSeparator(s);
			s.append("EncodeResponse");
		}
		if (resetConnection) {
			appendSeparator(s);
			s.append("RessetConnection");
		}
		if (interrupted) {
			appendSeparator(s);
			s.append("Interrupted");
		}
		// parse always sets lineSeparator, so output from a parsed instance always includes this
		// pair, with the raw separator characters rather than an escape.
		if (!StringHelper.isNullOrEmpty(lineSeparator)) {
			appendSeparator(s);
			s.append("LineSeparator=").append(lineSeparator);
		}
		if (!StringHelper.isNullOrEmpty(httpTestFile)) {
			appendSeparator(s);
			s.append("HttpTestFile=").append(httpTestFile);
		}
		if (!StringHelper.isNullOrEmpty(skipHeaders)) {
			appendSeparator(s);
			s.append("SkipHeaders=").append(skipHeaders);
		}
		if (!StringHelper.isNullOrEmpty(skipUrlParameters)) {
			appendSeparator(s);
			s.append("SkipURLParameters=").append(skipUrlParameters);
		}
		if (!StringHelper.isNullOrEmpty(skipRequestElements)) {
			appendSeparator(s);
			s.append("SkipRequestElements=").append(skipRequestElements);
		}
		return s.toString();
	}

	/**
	 * Adds a comma only when something is already written, so the first item has no leading comma
	 * and an empty result stays empty.
	 */
	private void appendSeparator(StringBuilder s) {
		if (s.length() > 0) {
			s.append(",");
		}
	}
}
