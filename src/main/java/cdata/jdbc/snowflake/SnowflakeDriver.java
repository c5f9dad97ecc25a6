/*
 * Registers a JDBC driver that turns a URL and a Properties object into a SnowflakeConnection
 * built on a Connector from ConnectorFactory. connect first checks the URL and strips one of the
 * accepted prefixes to get a settings tail. It then normalizes and checks the names of the
 * caller's properties, and fills a lowercase-keyed table with defaults taken from an alias schema
 * or from built-in literals. Settings parsed from the URL tail override that table before the
 * connector is created, and the supplied properties are then logged in masked form.
 * getPropertyInfo reports the same settings as DriverPropertyInfo entries, either from an alias
 * schema or from a fixed list of descriptions and defaults. Two pieces of static state are shared
 * by all instances: the alias names, and a runtime key that setRTK stores and connect fills in
 * when the caller gives none.
 */
package cdata.jdbc.snowflake;

import ZenlaRo.LogCategory;
import ZenlaRo.JdbcUtil;
import ZenlaRo.Connector;
import ZenlaRo.ConnectorFactory;
import ZenlaRo.StringHelper;
import ZenlaRo.PropertyReader;
import ZenlaRo.PropertySchemas;
import ZenlaRo.Localization;
import ZenlaRo.ClientInfoPopulator;
import ZenlaRo.ProductInfo;
import ZenlaRo.DriverBase;
import ZenlaRo.LicenseChecker;
import ZenlaRo.FormatSettings;
import ZenlaRo.SettingKey;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class SnowflakeDriver extends DriverBase implements Driver {
  /**
   * Alias names shared with PropertySchemas; the field holds the same array reference, not a copy.
   * Every loop over it in this class starts at index 1, so element 0 never acts as an alias
   * prefix. An alias URL has the form alias, colon, prefix: with an alias "a", the URL
   * "a:jdbc:snowflake:User=u" is accepted and parsed against the schema that PropertySchemas.get
   * returns for "a".
   */
  private static final String[] driverAliases = PropertySchemas.aliases;
  /**
   * Runtime key shared by every instance of the driver, since it is static. It stays null until
   * setRTK is called. connect copies it into the "rtk" entry only when the caller supplied none or
   * an empty one, and getRTK returns it ahead of any key found by LicenseChecker.
   */
  private static String runtimeKey;

  static {
    // Runs once, when the JVM first initializes this class, for example through Class.forName on
    // its name. The language is fixed to "en" before the first instance is created and registered.
    Localization.setLanguage("en");
    try {
      // Registering an instance with DriverManager lets DriverManager.getConnection route matching
      // URLs here through acceptsURL and connect. Any exception from construction or registration
      // is caught and dropped, so class initialization still completes. In that case the driver is
      // not in DriverManager's list and can only be used by creating it directly.
      DriverManager.registerDriver(new SnowflakeDriver());
    } catch (Exception e) {
    }
  }

  /**
   * Does nothing beyond the DriverBase constructor, whose SQLException it passes on. Instances are
   * created by the static initializer and by getRTK each time it has no stored key, so any work
   * added here also runs on those paths.
   */
  public SnowflakeDriver() throws SQLException {
    super();
  }

  /**
   * Stores the key in the static field, replacing any earlier value for the whole class. Passing
   * null brings back the LicenseChecker lookup in getRTK and stops connect from filling in a key.
   */
  public static void setRTK(String rtk) {
    runtimeKey = rtk;
  }

  /**
   * Returns the stored key when setRTK has set one; otherwise it asks
   * LicenseChecker.findRuntimeKey, passing this driver's class. The result is never null: a
   * missing key comes back as the empty string, so callers can test isEmpty without a null check.
   * Exceptions from the lookup propagate to the caller.
   */
  public static String getRTK() throws Exception {
    String rtk = runtimeKey;
    if (rtk == null) {
      // The lookup's result is not written back to runtimeKey, so each call without a stored key
      // repeats the search. Each such call also builds a new SnowflakeDriver just to obtain its
      // Class.
      rtk = LicenseChecker.findRuntimeKey(15, new SnowflakeDriver().getClass(), new int[1]);
    }
    return rtk == null ? "" : rtk;
  }

  /**
   * Treats a return of 0 from LicenseChecker.checkKey as a valid key and any other value as
   * invalid. The key string is passed through unchanged, null included.
   */
  public static boolean checkRTK(String key) {
    if (LicenseChecker.checkKey(15, null, key) == 0) {
      return true;
    }
    return false;
  }

  /**
   * Accepts, ignoring case, a URL that starts with the longer vendor prefix, or with the short
   * prefix jdbc:snowflake: unless the system property read below is "true", or with either prefix
   * preceded by an alias and a colon. Null and empty URLs are rejected without further checks. A
   * URL that is only a prefix, such as "jdbc:snowflake:", is still accepted here.
   */
  public boolean acceptsURL(String url) throws SQLException {
    // Read on every call rather than once, so changing the system property at run time affects
    // later URL checks. Boolean.parseBoolean treats only "true", in any case, as true; any other
    // value, a misspelling included, leaves the short prefix enabled.
    boolean useCDataPrefixOnly = Boolean
        .parseBoolean(StringHelper.getSystemProperty("cdata.jdbc.useCDataPrefixOnly", "false"));
    if (url != null && !url.isEmpty()) {
      String lowerUrl = url.toLowerCase();
      // Lowercasing the URL once makes all prefix tests case-insensitive, so
      // "JDBC:Snowflake:User=u" passes the short-prefix test below.
      if (lowerUrl.startsWith("jdbc:cdata:snowflake:")) {
        return true;
      } else if (!useCDataPrefixOnly && lowerUrl.startsWith("jdbc:snowflake:")) {
        return true;
      } else {
        // Index 0 is skipped, and each remaining alias is tried with both prefixes; the first
        // match accepts. The comparison uses the lowercased URL against the alias text as it is
        // stored.
        for (int i = 1; i < driverAliases.length; i++) {
          if (lowerUrl.startsWith(driverAliases[i] + ":" + "jdbc:cdata:snowflake:"))
            return true;
          if (lowerUrl.startsWith(driverAliases[i] + ":" + "jdbc:snowflake:"))
            return true;
        }
      }
    }
    return false;
  }

  /**
   * Same as connect(url, info) with an empty Properties, so every setting has to come from the URL
   * tail or from the defaults.
   */
  public Connection connect(String url) throws SQLException {
    return connect(url, new Properties());
  }
  
  /**
   * Builds a fresh list of lowercase names on each call. connect uses the list twice: first to add
   * the names to the accepted set before any name is checked, then, after the defaults, to copy
   * each name from the caller's properties only when present, since each is passed with a null
   * default. A name added here becomes accepted without ever being given a value of its own.
   */
  private static ArrayList<String> namesWithoutDefault() {
    ArrayList<String> propertyNames = new ArrayList<>();
    // Keep entries lowercase and free of spaces and underscores. Incoming names reach
    // verifyPropertyName in that normalized form, and the HashSet they are added to compares
    // strings exactly.
    propertyNames.add("allowloadlocalinfile");
    propertyNames.add("allowlocalinfile");
    propertyNames.add("allownormalizebitasbool");
    propertyNames.add("allowreadonlycolumnsinupdate");
    propertyNames.add("appendzerosuffixtodecimal");
    propertyNames.add("asyncqueryinterval");
    propertyNames.add("awspartslimitation");
    propertyNames.add("azurepartslimitation");
    propertyNames.add("booleanasbit");
    propertyNames.add("booleancolumnsize");
    propertyNames.add("cachecommandtimeout");
    propertyNames.add("cachedbhaspoolingenabled");
    propertyNames.add("cacheoptions");
    propertyNames.add("cacheschema");
    propertyNames.add("cachestatusconnection");
    propertyNames.add("cachestatusprovider");
    propertyNames.add("cachetransactionsize");
    propertyNames.add("charset");
    propertyNames.add("checkpromptmode");
    propertyNames.add("class");
    propertyNames.add("clientculture");
    propertyNames.add("connecttimeout");
    propertyNames.add("contentbidiformatstr");
    propertyNames.add("convertdatetimetogmt");
    propertyNames.add("culture");
    propertyNames.add("customizeddefaultcatalogname");
    propertyNames.add("customizeddefaultschemaname");
    propertyNames.add("customizedlog");
    propertyNames.add("datestringformat");
    propertyNames.add("datetimestringformat");
    propertyNames.add("dbtable");
    propertyNames.add("defaultbinarysize");
    propertyNames.add("defaultcolumnsize");
    propertyNames.add("defaultdecimalprecision");
    propertyNames.add("defaultdecimalscale");
    propertyNames.add("defaultlongvarcharcolumnsize");
    propertyNames.add("defaulttimestampscale");
    propertyNames.add("disabletelemetry");
    propertyNames.add("downcastnumbers");
    propertyNames.add("driver");
    propertyNames.add("driverconfigonly");
    propertyNames.add("emptydatevalue");
    propertyNames.add("enablearrow");
    propertyNames.add("enablebuiltinprocedure");
    propertyNames.add("enabledscripttypes");
    propertyNames.add("enableexecspschemaonlyquery");
    propertyNames.add("enableloosecriteriaevaluation");
    propertyNames.add("enablemultipesyncs");
    propertyNames.add("enablepowerbicriteriamodifier");
    propertyNames.add("encalgo");
    propertyNames.add("enciv");
    propertyNames.add("enckey");
    propertyNames.add("enckeylen");
    propertyNames.add("excludeembeddedschemas");
    propertyNames.add("executestoredprocforschema");
    propertyNames.add("externalstagegcppresignedurl");
    propertyNames.add("fetchsize");
    propertyNames.add("gcppartslimitation");
    propertyNames.add("hideconnectionstringinlog");
    propertyNames.add("hidecustomerdatainexceptions");
    propertyNames.add("hideproperties");
    propertyNames.add("identifierquotestring");
    propertyNames.add("ignoretypeerrors");
    propertyNames.add("ignoretypes");
    propertyNames.add("includesynonyms");
    propertyNames.add("invariantdecimalstring");
    propertyNames.add("jar");
    propertyNames.add("javatruststorepassword");
    propertyNames.add("javatruststorepath");
    propertyNames.add("javatruststoreprovider");
    propertyNames.add("javatruststoretype");
    propertyNames.add("jdbcdriverclassname");
    propertyNames.add("jdbcurl");
    propertyNames.add("logprefix");
    propertyNames.add("maxbinarysize");
    propertyNames.add("maxkeycolumnsize");
    propertyNames.add("maxprecision");
    propertyNames.add("metadatabidiformatstr");
    propertyNames.add("minimumdatetime");
    propertyNames.add("oauthencryptkey");
    propertyNames.add("odadriverclass");
    propertyNames.add("odajndiname");
    propertyNames.add("odapassword");
    propertyNames.add("odapropertyconfigid");
    propertyNames.add("odaurl");
    propertyNames.add("odauser");
    propertyNames.add("oemkey");
    propertyNames.add("pagebuffersize");
    propertyNames.add("pli");
    propertyNames.add("preferreddateformats");
    propertyNames.add("preferredtimeformats");
    propertyNames.add("preloaddatalocation");
    propertyNames.add("prompt");
    propertyNames.add("providerpermissions");
    propertyNames.add("pwd");
    propertyNames.add("query");
    propertyNames.add("querycache");
    propertyNames.add("remarksreporting");
    propertyNames.add("replaceinvaliddateswithnull");
    propertyNames.add("replaceinvalidtypeswithnull");
    propertyNames.add("replicateignoredeletederrors");
    propertyNames.add("replicateinterval");
    propertyNames.add("replicatestartdate");
    propertyNames.add("reportmetadataexceptions");
    propertyNames.add("returncatalog");
    propertyNames.add("returnschema");
    propertyNames.add("returnviewsastables");
    propertyNames.add("savearrowchunks");
    propertyNames.add("schemacacheduration");
    propertyNames.add("selectmethod");
    propertyNames.add("setbigstringtryclob");
    propertyNames.add("sqldbmsname");
    propertyNames.add("sslcert");
    propertyNames.add("supportaccesslinkedmode");
    propertyNames.add("supportenhancedsql");
    propertyNames.add("supportnativedatatype");
    propertyNames.add("supportscatalogsintabledefinitions");
    propertyNames.add("supportsschemasintabledefinitions");
    propertyNames.add("testpooledconnection");
    propertyNames.add("throwskeynotfound");
    propertyNames.add("timestringformat");
    propertyNames.add("transactionasbatch");
    propertyNames.add("uid");
    propertyNames.add("usecacheinaccesslinkedmode");
    propertyNames.add("usecolumnlabelascolumnname");
    propertyNames.add("useinternalsecurityapi");
    propertyNames.add("useplatformsslvalidator");
    propertyNames.add("useragent");
    propertyNames.add("username");
    propertyNames.add("userviewsschemaname");
    propertyNames.add("validatestoredprocedureparameters");
    propertyNames.add("webservertimeout");
    return propertyNames;
  }

  /**
   * Returns null when the URL is not accepted, as the JDBC Driver contract expects, so
   * DriverManager can try other drivers. Otherwise settings come from three layers in rising
   * priority: defaults (built-in or from an alias schema), the caller's Properties, and the
   * key=value settings in the URL tail. Exceptions raised inside the try block are rethrown
   * through JdbcUtil.createException using only their message text.
   */
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    // Built anew on each call. It must hold every name that verifyPropertyName is to accept, in
    // lowercase with no spaces or underscores. Adding a setting means adding its name here and,
    // when it needs a default, adding a putPropertyWithDefault call in the non-alias branch.
    HashSet<String> knownPropertyNames = new HashSet<String>();

    String urlTail = "";
    // driverConfigOnly is set only by the config: form of the longer prefix. driverAliasInfo stays
    // null unless an alias prefix matches, and its being non-null later selects the schema-driven
    // defaults.
    boolean driverConfigOnly = false;
    PropertyReader driverAliasInfo = null;
    // These names pair with the putPropertyWithDefault calls in the non-alias branch below, which
    // give each one a default. Keep the two lists in step when adding or removing a setting.
    for (String s : new String[] { "account", "allowpreparedstatement", "allowuservariables", "applicationname", "asyncquerytimeout", "authscheme", "autocache", "azuretenant", "batchmode", "batchsize", "browsableschemas", "cacheconnection", "cachedriver", "cachelocation", "cachemetadata", "cachetolerance", "callbackurl", "connectionlifetime", "connectonopen", "credentialslocation", "customstage", "database", "externalstageawsaccesskey", "externalstageawssecretkey", "externalstageazuresastoken", "externaltoken", "firewallpassword", "firewallport", "firewallserver", "firewalltype", "firewalluser", "ignorecase", "includetabletypes", "initiateoauth", "location", "logfile", "logmodules", "maxlogfilecount", "maxlogfilesize", "maxrows", "maxthreads", "mergedelete", "mergeinsert", "mergeupdate", "mfapasscode", "oauthaccesstoken", "oauthaccesstokenurl", "oauthauthenticator", "oauthauthorizationurl", "oauthclientid", "oauthclientsecret", "oauthexpiresin", "oauthrefreshtoken", "oauthsettingslocation", "oauthtokentimestamp", "oauthverifier", "offline", "other", "pagesize", "password", "pkceverifier", "poolidletimeout", "poolmaxsize", "poolminsize", "poolwaittime", "privatekey", "privatekeypassword", "privatekeysubject", "privatekeytype", "proofkey", "proxyauthscheme", "proxyautodetect", "proxyexceptions", "proxypassword", "proxyport", "proxyserver", "proxyssltype", "proxyuser", "pseudocolumns", "querypassthrough", "readonly", "replaceinvalidutf8chars", "retryons3timeout", "rolename", "rtk", "schema", "scope", "sessionidletimeout", "sessionparameters", "sslservercert", "ssoproperties", "state", "tables", "timeout", "url", "useasyncquery", "useconnectionpooling", "user", "userdefinedviews", "usevirtualhosting", "verbosity", "views", "warehouse" }) {
      knownPropertyNames.add(s);
    }

    // Built once and reused further down, both to extend the accepted set and to copy optional
    // values.
    ArrayList<String> namesWithoutDefault = namesWithoutDefault();
    for(String s : namesWithoutDefault){
      knownPropertyNames.add(s);
    }

    // Tested before the general longer prefix, because a config URL also starts with that prefix
    // and would otherwise keep "config:" at the front of its tail. A URL whose prefix is followed
    // by config:Warehouse=w leaves the tail "Warehouse=w" and marks the connection config-only,
    // which later adds driverconfigonly=true to the connector table.
    if (url.toLowerCase().startsWith("jdbc:cdata:snowflake:config:")) {
      urlTail = url.substring("jdbc:cdata:snowflake:config:".length());
      driverConfigOnly = true;
    } else if (url.toLowerCase().startsWith("jdbc:cdata:snowflake:")
        && (url.length() > "jdbc:cdata:snowflake:".length())) {
      // The length check sends a URL that is exactly the prefix to the alias branch. No alias
      // matches there, so urlTail stays "". The prefix test uses the lowercased URL, but the
      // substring is taken from the original, so the case of the settings is kept. For example,
      // "jdbc:snowflake:User=u;Warehouse=w" leaves "User=u;Warehouse=w".
      urlTail = url.substring("jdbc:cdata:snowflake:".length());
    } else if (url.toLowerCase().startsWith("jdbc:snowflake:")
        && (url.length() > "jdbc:snowflake:".length())) {
      // A URL that is exactly "jdbc:snowflake:" skips this branch and matches no alias. Its tail
      // then stays empty, and the connector gets only defaults and caller properties.
      urlTail = url.substring("jdbc:snowflake:".length());
    } else {
      String lowerUrl = url.toLowerCase();
      // For alias URLs, the first alias from index 1 on whose short or long form starts the URL
      // wins, and the loop stops. Along with the tail, the alias's PropertyReader is kept, and it
      // switches the property handling below from the built-in defaults to the schema rows. If
      // nothing matches, urlTail stays "" and driverAliasInfo stays null.
      for (int i = 1; i < driverAliases.length; i++) {
        if (lowerUrl.startsWith(driverAliases[i] + ":" + "jdbc:snowflake:")) {
          urlTail = url.substring((driverAliases[i] + ":" + "jdbc:snowflake:").length());
          driverAliasInfo = PropertySchemas.get(driverAliases[i]);
          break;
        } else if (lowerUrl.startsWith(driverAliases[i] + ":" + "jdbc:cdata:snowflake:")) {
          urlTail = url.substring((driverAliases[i] + ":" + "jdbc:cdata:snowflake:").length());
          driverAliasInfo = PropertySchemas.get(driverAliases[i]);
          break;
        }
      }
    }
    // The three tables have different jobs. inputProps holds the caller's properties under
    // normalized names and is handed to the connection through setDriver. connectionFromProps is
    // the full settings table given to the connector. rawInputProps records only what the caller
    // and URL supplied, with no defaults, and is used solely for the connection-property log
    // lines.
    Properties inputProps = new Properties();
    Hashtable<String, Object> connectionFromProps = new Hashtable<String, Object>();
    Hashtable<String, Object> rawInputProps = new Hashtable<String, Object>();
    // The caller's Properties are read only when ConnectorFactory finds nothing for the URL tail.
    // When find returns non-null, info and all defaults are skipped, and the connector gets only
    // the settings parsed from the tail, plus rtk and driverconfigonly when those apply.
    if (ConnectorFactory.getInstance().find(urlTail) == null) {
      for (Iterator it = info.keySet().iterator(); it.hasNext();) {
        String key = (String) it.next();
        // Names are normalized by removing spaces and lowercasing. Unless a name starts with
        // _persist_, its underscores are also removed and it is checked against the known set.
        // "Proxy Server" and "Proxy_Server" both become "proxyserver", while "_persist_Token"
        // becomes "_persist_token", keeps its underscores and is not checked.
        String propName = key.replace(" ", "").toLowerCase();
        if (!propName.startsWith("_persist_")) {
          propName = propName.replace("_", "");
          verifyPropertyName(knownPropertyNames, propName);
        }

        // Values are stored as given, so an InputStream value stays an InputStream. Two caller
        // keys that normalize to the same name, such as "Timeout" and "Time Out", overwrite each
        // other, and which one wins depends on Hashtable iteration order.
        inputProps.put(propName, info.get(key));
        rawInputProps.put(propName, info.get(key));
        // With an alias, every caller property is copied straight into the connector table,
        // including names the alias schema does not list. Properties cannot hold null values, so
        // putPropertyValue always has an object to convert.
        if (driverAliasInfo != null) {
          putPropertyValue(connectionFromProps, propName, inputProps.get(propName));
        }
      }
      if (driverAliasInfo != null) {
        // Walks the alias schema rows once. Each row's name, lowercased, becomes the key, and the
        // row's column 3 text is the default when the caller gave no value. A caller value already
        // copied above is written again unchanged: an InputStream as itself, anything else through
        // toString.
        while (driverAliasInfo.next()) {
          putPropertyWithDefault(connectionFromProps, driverAliasInfo.get(PropertySchemas.NAME),
              inputProps, driverAliasInfo.get(PropertySchemas.NAME).toLowerCase(), driverAliasInfo.get(3));
        }
      } else {

        // In the non-alias path there is one call per known setting. Each call stores the caller's
        // value when the normalized key is present and the literal default otherwise, always under
        // the lowercase key in the fourth argument. With info {"Timeout":"30"} the entry is
        // timeout=30; without it, timeout=120. Defaults are strings even for numbers and booleans,
        // and their case varies, as in "False" and "false".
        putPropertyWithDefault(connectionFromProps, "Account", inputProps, "account", "");
        putPropertyWithDefault(connectionFromProps, "AllowPreparedStatement", inputProps,
            "allowpreparedstatement", "False");
        putPropertyWithDefault(connectionFromProps, "AllowUserVariables", inputProps,
            "allowuservariables", "false");
        putPropertyWithDefault(connectionFromProps, "ApplicationName", inputProps, "applicationname", "");
        // Numeric defaults are kept as text, so asyncquerytimeout becomes the string "300". A
        // caller value such as Integer 60 is likewise turned into "60" by toString before it lands
        // in the table.
        putPropertyWithDefault(connectionFromProps, "AsyncQueryTimeout", inputProps, "asyncquerytimeout", "300");
        putPropertyWithDefault(connectionFromProps, "AuthScheme", inputProps, "authscheme",
            "Password");
        putPropertyWithDefault(connectionFromProps, "AutoCache", inputProps, "autocache",
            "false");
        putPropertyWithDefault(connectionFromProps, "AzureTenant", inputProps, "azuretenant", "");
        putPropertyWithDefault(connectionFromProps, "BatchMode", inputProps, "batchmode", "Auto");
        putPropertyWithDefault(connectionFromProps, "BatchSize", inputProps, "batchsize", "0");
        putPropertyWithDefault(connectionFromProps, "BrowsableSchemas", inputProps,
            "browsableschemas", "");
        putPropertyWithDefault(connectionFromProps, "CacheConnection", inputProps,
            "cacheconnection", "");
        putPropertyWithDefault(connectionFromProps, "CacheDriver", inputProps, "cachedriver",
            "");
        // The cache, credentials, OAuth settings and schema locations default to paths that
        // contain the %APPDATA% token. This code stores the token as written and does not expand
        // it.
        putPropertyWithDefault(connectionFromProps, "CacheLocation", inputProps, "cachelocation",
            "%APPDATA%\\ExampleVendor\\Snowflake Data Provider");
        putPropertyWithDefault(connectionFromProps, "CacheMetadata", inputProps, "cachemetadata",
            "false");
        putPropertyWithDefault(connectionFromProps, "CacheTolerance", inputProps, "cachetolerance",
            "600");
        putPropertyWithDefault(connectionFromProps, "CallbackURL", inputProps, "callbackurl",
            "");
        putPropertyWithDefault(connectionFromProps, "ConnectionLifeTime", inputProps,
            "connectionlifetime", "0");
        putPropertyWithDefault(connectionFromProps, "ConnectOnOpen", inputProps, "connectonopen",
            "false");
        putPropertyWithDefault(connectionFromProps, "CredentialsLocation", inputProps,
            "credentialslocation", "%APPDATA%\\ExampleVendor\\Snowflake Data Provider\\CredentialsFile.txt");
        putPropertyWithDefault(connectionFromProps, "CustomStage", inputProps, "customstage",
            "");
        putPropertyWithDefault(connectionFromProps, "Database", inputProps, "database", "");
        putPropertyWithDefault(connectionFromProps, "ExternalStageAWSAccessKey", inputProps,
            "externalstageawsaccesskey", "");
        putPropertyWithDefault(connectionFromProps, "ExternalStageAWSSecretKey", inputProps,
            "externalstageawssecretkey", "");
        putPropertyWithDefault(connectionFromProps, "ExternalStageAzureSASToken", inputProps,
            "externalstageazuresastoken", "");
        putPropertyWithDefault(connectionFromProps, "ExternalToken", inputProps, "externaltoken",
            "");
        putPropertyWithDefault(connectionFromProps, "FirewallPassword", inputProps,
            "firewallpassword", "");
        putPropertyWithDefault(connectionFromProps, "FirewallPort", inputProps, "firewallport",
            "0");
        putPropertyWithDefault(connectionFromProps, "FirewallServer", inputProps,
            "firewallserver", "");
        putPropertyWithDefault(connectionFromProps, "FirewallType", inputProps, "firewalltype",
            "NONE");
        putPropertyWithDefault(connectionFromProps, "FirewallUser", inputProps, "firewalluser",
            "");
        putPropertyWithDefault(connectionFromProps, "IgnoreCase", inputProps, "ignorecase",
            "false");
        putPropertyWithDefault(connectionFromProps, "IncludeTableTypes", inputProps,
            "includetabletypes", "False");
        putPropertyWithDefault(connectionFromProps, "InitiateOAuth", inputProps, "initiateoauth",
            "OFF");
        putPropertyWithDefault(connectionFromProps, "Location", inputProps, "location", "%APPDATA%\\ExampleVendor\\Snowflake Data Provider\\Schema");
        putPropertyWithDefault(connectionFromProps, "Logfile", inputProps, "logfile", "");
        putPropertyWithDefault(connectionFromProps, "LogModules", inputProps, "logmodules", "");
        // The -1 defaults for maxlogfilecount and maxrows are stored as the text "-1"; what a
        // negative value means is not decided in this class.
        putPropertyWithDefault(connectionFromProps, "MaxLogFileCount", inputProps,
            "maxlogfilecount", "-1");
        // Size defaults can carry a unit suffix, as "100MB" does, so this value is not a plain
        // number and is not parsed here.
        putPropertyWithDefault(connectionFromProps, "MaxLogFileSize", inputProps, "maxlogfilesize",
            "100MB");
        putPropertyWithDefault(connectionFromProps, "MaxRows", inputProps, "maxrows", "-1");
        putPropertyWithDefault(connectionFromProps, "MaxThreads", inputProps, "maxthreads", "5");
        putPropertyWithDefault(connectionFromProps, "MergeDelete", inputProps, "mergedelete",
            "false");
        putPropertyWithDefault(connectionFromProps, "MergeInsert", inputProps, "mergeinsert",
            "false");
        putPropertyWithDefault(connectionFromProps, "MergeUpdate", inputProps, "mergeupdate",
            "false");
        putPropertyWithDefault(connectionFromProps, "MFAPasscode", inputProps, "mfapasscode",
            "");
        putPropertyWithDefault(connectionFromProps, "OAuthAccessToken", inputProps,
            "oauthaccesstoken", "");
        putPropertyWithDefault(connectionFromProps, "OAuthAccessTokenURL", inputProps,
            "oauthaccesstokenurl", "");
        putPropertyWithDefault(connectionFromProps, "OAuthAuthenticator", inputProps,
            "oauthauthenticator", "None");
        putPropertyWithDefault(connectionFromProps, "OAuthAuthorizationURL", inputProps,
            "oauthauthorizationurl", "");
        putPropertyWithDefault(connectionFromProps, "OAuthClientId", inputProps, "oauthclientid",
            "");
        putPropertyWithDefault(connectionFromProps, "OAuthClientSecret", inputProps,
            "oauthclientsecret", "");
        putPropertyWithDefault(connectionFromProps, "OAuthExpiresIn", inputProps, "oauthexpiresin",
            "");
        putPropertyWithDefault(connectionFromProps, "OAuthRefreshToken", inputProps,
            "oauthrefreshtoken", "");
        putPropertyWithDefault(connectionFromProps, "OAuthSettingsLocation", inputProps,
            "oauthsettingslocation", "%APPDATA%\\ExampleVendor\\Snowflake Data Provider\\OAuthSettings.txt");
        putPropertyWithDefault(connectionFromProps, "OAuthTokenTimestamp", inputProps,
            "oauthtokentimestamp", "");
        putPropertyWithDefault(connectionFromProps, "OAuthVerifier", inputProps, "oauthverifier",
            "");
        putPropertyWithDefault(connectionFromProps, "Offline", inputProps, "offline", "false");
        putPropertyWithDefault(connectionFromProps, "Other", inputProps, "other", "");
        putPropertyWithDefault(connectionFromProps, "Pagesize", inputProps, "pagesize", "5000");
        putPropertyWithDefault(connectionFromProps, "Password", inputProps, "password", "");
        putPropertyWithDefault(connectionFromProps, "PKCEVerifier", inputProps, "pkceverifier",
            "");
        putPropertyWithDefault(connectionFromProps, "PoolIdleTimeout", inputProps,
            "poolidletimeout", "60");
        putPropertyWithDefault(connectionFromProps, "PoolMaxSize", inputProps, "poolmaxsize",
            "100");
        putPropertyWithDefault(connectionFromProps, "PoolMinSize", inputProps, "poolminsize", "1");
        putPropertyWithDefault(connectionFromProps, "PoolWaitTime", inputProps, "poolwaittime",
            "60");
        putPropertyWithDefault(connectionFromProps, "PrivateKey", inputProps, "privatekey", "");
        putPropertyWithDefault(connectionFromProps, "PrivateKeyPassword", inputProps,
            "privatekeypassword", "");
        putPropertyWithDefault(connectionFromProps, "PrivateKeySubject", inputProps,
            "privatekeysubject", "*");
        putPropertyWithDefault(connectionFromProps, "PrivateKeyType", inputProps,
            "privatekeytype", "USER");
        putPropertyWithDefault(connectionFromProps, "ProofKey", inputProps, "proofkey", "");
        putPropertyWithDefault(connectionFromProps, "ProxyAuthScheme", inputProps,
            "proxyauthscheme", "BASIC");
        putPropertyWithDefault(connectionFromProps, "ProxyAutoDetect", inputProps,
            "proxyautodetect", "False");
        putPropertyWithDefault(connectionFromProps, "ProxyExceptions", inputProps,
            "proxyexceptions", "");
        putPropertyWithDefault(connectionFromProps, "ProxyPassword", inputProps, "proxypassword",
            "");
        putPropertyWithDefault(connectionFromProps, "ProxyPort", inputProps, "proxyport", "80");
        putPropertyWithDefault(connectionFromProps, "ProxyServer", inputProps, "proxyserver", "");
        putPropertyWithDefault(connectionFromProps, "ProxySSLType", inputProps, "proxyssltype",
            "AUTO");
        putPropertyWithDefault(connectionFromProps, "ProxyUser", inputProps, "proxyuser", "");
        putPropertyWithDefault(connectionFromProps, "PseudoColumns", inputProps, "pseudocolumns",
            "");
        putPropertyWithDefault(connectionFromProps, "QueryPassthrough", inputProps,
            "querypassthrough", "false");
        putPropertyWithDefault(connectionFromProps, "Readonly", inputProps, "readonly", "false");
        putPropertyWithDefault(connectionFromProps, "ReplaceInvalidUTF8Chars", inputProps,
            "replaceinvalidutf8chars", "false");
        putPropertyWithDefault(connectionFromProps, "RetryOnS3Timeout", inputProps,
            "retryons3timeout", "false");
        putPropertyWithDefault(connectionFromProps, "RoleName", inputProps, "rolename", "");
        // rtk defaults to the empty string. The runtimeKey check after the URL parsing treats an
        // empty value the same as a missing one, so a key stored through setRTK still replaces
        // this default.
        putPropertyWithDefault(connectionFromProps, "RTK", inputProps, "rtk", "");
        putPropertyWithDefault(connectionFromProps, "Schema", inputProps, "schema", "");
        putPropertyWithDefault(connectionFromProps, "Scope", inputProps, "scope", "");
        putPropertyWithDefault(connectionFromProps, "SessionIdleTimeout", inputProps,
            "sessionidletimeout", "240");
        putPropertyWithDefault(connectionFromProps, "SessionParameters", inputProps,
            "sessionparameters", "");
        putPropertyWithDefault(connectionFromProps, "SSLServerCert", inputProps, "sslservercert",
            "");
        putPropertyWithDefault(connectionFromProps, "SSOProperties", inputProps, "ssoproperties",
            "");
        putPropertyWithDefault(connectionFromProps, "State", inputProps, "state", "");
        putPropertyWithDefault(connectionFromProps, "Tables", inputProps, "tables", "");
        putPropertyWithDefault(connectionFromProps, "Timeout", inputProps, "timeout", "120");
        putPropertyWithDefault(connectionFromProps, "URL", inputProps, "url", "");
        putPropertyWithDefault(connectionFromProps, "UseAsyncQuery", inputProps, "useasyncquery",
            "false");
        putPropertyWithDefault(connectionFromProps, "UseConnectionPooling", inputProps,
            "useconnectionpooling", "False");
        putPropertyWithDefault(connectionFromProps, "User", inputProps, "user", "");
        putPropertyWithDefault(connectionFromProps, "UserDefinedViews", inputProps,
            "userdefinedviews", "");
        putPropertyWithDefault(connectionFromProps, "UseVirtualHosting", inputProps,
            "usevirtualhosting", "true");
        putPropertyWithDefault(connectionFromProps, "Verbosity", inputProps, "verbosity", "1");
        putPropertyWithDefault(connectionFromProps, "Views", inputProps, "views", "");
        putPropertyWithDefault(connectionFromProps, "Warehouse", inputProps, "warehouse", "");
      }
      // With a null default, putPropertyWithDefault writes nothing unless the caller supplied the
      // key, so these names are absent from the connector table unless given. The loop also runs
      // on the alias path, where every caller property was already copied, so there it only writes
      // again values it finds.
      for(String s : namesWithoutDefault){
        putPropertyWithDefault(connectionFromProps, s, inputProps, s.toLowerCase(), null);
      }
    }
    try {

      // Converts the URL tail to a connection string and parses it into key/value pairs. These
      // puts come after the defaults and caller properties, so a URL setting wins: info Timeout=30
      // with a URL tail of Timeout=60 leaves timeout=60 in both the connector table and the log
      // table.
      String settings = JdbcUtil.toConnectionString(urlTail);
      Hashtable<String, String> settingsMap = ClientInfoPopulator.parse(settings);
      for (Enumeration<String> ep = settingsMap.keys(); ep.hasMoreElements();) {
        String key = ep.nextElement();
        String value = settingsMap.get(key);
        // Only values are trimmed. A key with spaces, such as " Ware house", loses them through
        // the replace below, so both it and "Warehouse" land on "warehouse".
        value = value.trim();
        String propName = key.replace(" ", "").toLowerCase();
        if (!propName.startsWith("_persist_")) {
          propName = propName.replace("_", "");
          verifyPropertyName(knownPropertyNames, propName);
        }
        // Overrides any default or caller value stored under the same key. URL values are always
        // strings here, so the InputStream handling used for caller values does not arise.
        connectionFromProps.put(propName, value);
        rawInputProps.put(propName, value);
      }
      // Applied after the URL settings, so it fills only a missing or empty rtk; a key given in
      // the properties or the URL is never overwritten. When runtimeKey is null nothing changes,
      // and the "" default from the non-alias branch remains.
      if(runtimeKey != null && (connectionFromProps.get("rtk") == null || connectionFromProps.get("rtk").toString().isEmpty())){
        connectionFromProps.put("rtk", runtimeKey);
      }
      // Writes the lowercase key directly, matching the key style of every other entry. It
      // replaces any driverconfigonly value that came from the properties or the URL.
      if (driverConfigOnly) {
        connectionFromProps.put("DriverConfigOnly".toLowerCase(), "true");
      }
      // The connector receives both the settings string and the merged table, with the literal
      // "JDBC Driver" as the first argument. A failure here leaves no connection object and
      // surfaces through the catch as an SQLException.
      Connector connector = ConnectorFactory.getInstance().create("JDBC Driver", settings, connectionFromProps);

      // The connection wraps the connector. setDriver receives inputProps, which holds only the
      // caller's normalized properties: no defaults and no URL-tail settings. It therefore differs
      // from the connector's table whenever defaults or URL values apply.
      SnowflakeConnection conn = new SnowflakeConnection(connector);
      conn.setDriver(this, inputProps);
      conn.setUrl(url);
      // Property lines are written only when the connector has a logger, and only for keys the
      // connector does not report as hidden. Each value is turned into a string, and the Other
      // value is first passed through filterOtherProperty. maskValue is then applied with the
      // product mask settings, so the text handed to log is the masked form.
      if (connector.getLogger() != null)
        for (Enumeration<String> ep = rawInputProps.keys(); ep.hasMoreElements();) {
          String key = ep.nextElement();
          if (!connector.isHiddenProperty(key)) {
            Object value = rawInputProps.get(key);
            value = (value == null) ? "" : StringHelper.asString(value);
            if ((key != null) & key.equalsIgnoreCase("other")) {
              value = connector.filterOtherProperty((String) value);
            }
            // Logged at level 2 under the connection category, with {0} and {1} filled by the key
            // and the masked value. Only rawInputProps is walked, so defaults never appear in
            // these lines.
            connector.log(2, LogCategory.CONNECTION, "Connection Property: {0} = {1}", key,
                StringHelper.maskValue(key, (String) value, ProductInfo.getMaskSettings()));
          }
        }
      return conn;
    } catch (Exception ex) {
      // Every exception from parsing, connector creation or logging becomes the SQLException that
      // JdbcUtil.createException builds; only the message text is passed along.
      throw JdbcUtil.createException(ex.getMessage());
    }
  }

  /**
   * Major version 23 and minor version 0 are fixed literals reported to JDBC callers; neither is
   * read from ProductInfo.
   */
  public int getMajorVersion() {
    return 23;
  }

  public int getMinorVersion() {
    return 0;
  }

  /**
   * Describes the settings for tools that build connection dialogs. An alias URL returns the alias
   * schema's rows directly. For the two direct prefixes the URL tail is parsed, so values already
   * in the URL show as current values, and every other listed setting shows the value from the
   * properties argument or its built-in default. The result keeps the fixed order of the blocks
   * below.
   */
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties properties)
      throws SQLException {
    if (properties == null) {
      // A null properties argument is replaced, so the getProperty calls below always have an
      // object to read from.
      properties = new Properties();
    }
    String urlTail = "";
    // Prefix stripping follows connect: the longer prefix is tried before the short one, and a
    // prefix counts only when text follows it.
    if (url.toLowerCase().startsWith("jdbc:cdata:snowflake:")
        && (url.length() > "jdbc:cdata:snowflake:".length())) {
      urlTail = url.substring("jdbc:cdata:snowflake:".length());
    } else if (url.toLowerCase().startsWith("jdbc:snowflake:")
        && (url.length() > "jdbc:snowflake:".length())) {
      urlTail = url.substring("jdbc:snowflake:".length());
    } else {
      String lowerUrl = url.toLowerCase();
      // An alias match returns at once with the schema-driven list, so the hand-written
      // descriptions below apply only to the direct prefixes. Index 0 is skipped, as in
      // acceptsURL.
      for (int i = 1; i < driverAliases.length; i++) {
        if (lowerUrl.startsWith(driverAliases[i] + ":" + "jdbc:snowflake:")
            || lowerUrl.startsWith(driverAliases[i] + ":" + "jdbc:cdata:snowflake:")) {
          return buildPropertyInfoFromSchema(PropertySchemas.get(driverAliases[i]));
        }
      }
    }
    // The map stays empty when the URL starts with neither direct prefix, such as a URL that
    // matched no alias. A prefix-only URL is parsed with an empty tail. Parse failures become
    // SQLExceptions carrying the message.
    Hashtable<String, String> settingsMap = new Hashtable<String, String>();
    if (url != null && (url.toLowerCase().startsWith("jdbc:snowflake:") || url.toLowerCase().startsWith("jdbc:cdata:snowflake:"))) {
      try {
        settingsMap = ClientInfoPopulator.parse(JdbcUtil.toConnectionString(urlTail));
      } catch (Exception ex) {
        throw JdbcUtil.createException(ex.getMessage());
      }
    }
    Hashtable<String, ConnectionProperty> connProps = new Hashtable<String, ConnectionProperty>();
    String key;
    String value;
    String propName;
    // Each URL setting becomes a ConnectionProperty keyed by its name with spaces removed; unlike
    // in connect, case and underscores are kept. The lookups below use the lowercase property
    // name, so "warehouse=w" in the URL makes Warehouse report w. "Warehouse=w" is not matched,
    // and Warehouse then reports the properties value or its default. URL settings that match no
    // block are left out of the result.
    for (Enumeration<String> en = settingsMap.keys(); en.hasMoreElements();) {
      key = en.nextElement();
      value = settingsMap.get(key);
      value = value.trim();
      propName = key.replace(" ", "");
      connProps.put(propName,
          new ConnectionProperty(key, value, false, null, null));
    }
    List<ConnectionProperty> propertyInfoList = new ArrayList<ConnectionProperty>();



    String name = "";
    String description = "";
    String defaultValue = "";
    ConnectionProperty existing = null;
    boolean required = false;
    String choices = "";
    // Every block below follows one pattern. It sets name, default, description, choices and the
    // required flag, then looks up the URL-supplied entry by the lowercase name. If found, that
    // entry keeps its URL value and receives the metadata; otherwise a new entry is made from
    // defaultValue. Each block adds exactly one entry, so the result order is the block order.
    name = "AuthScheme";
    // With properties authscheme=OKTA and no URL setting, this entry's value is OKTA; with
    // neither, it is Password. getProperty already returns a String, so the toString call leaves
    // it unchanged.
    defaultValue =  properties.getProperty("authscheme", "Password").toString();
    description =
        "The authentication scheme used. Accepted entries are Password, OKTA, PrivateKey, AzureAD, OAuth, PingFederate, or ExternalBrowser.";
    // Choice lists are comma-separated strings; this one splits into 7 values offered as choices.
    // A list with no comma, the empty string included, splits into one element and is replaced by
    // null, meaning free text.
    choices = "OAuth,Password,PingFederate,OKTA,ExternalBrowser,PrivateKey,AzureAD";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "Account";
    defaultValue =  properties.getProperty("account", "").toString();
    description =
        "The Account provided for authentication with Snowflake database. This is usually derived from the URL automatically.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "Warehouse";
    defaultValue =  properties.getProperty("warehouse", "").toString();
    description =
        "The name of the Snowflake warehouse.";
    choices = "";
    // Warehouse is the first entry flagged required; User, Password, URL and AzureTenant are the
    // other four. Each is flagged required whether or not the URL or the properties already give
    // it a value.
    required = true;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "User";
    // The conversion loop at the end sends this name out as "User " with a trailing space; the
    // lookup here still uses "user".
    defaultValue =  properties.getProperty("user", "").toString();
    description =
        "The username provided for authentication with the Snowflake database.";
    choices = "";
    required = true;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "Password";
    defaultValue =  properties.getProperty("password", "").toString();
    description =
        "The user's password.";
    choices = "";
    required = true;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // This is the connection setting named url, not the JDBC URL passed to this method. Its value
    // comes from a url= setting in the tail or from the properties argument.
    name = "URL";
    defaultValue =  properties.getProperty("url", "").toString();
    description =
        "The URL of Snowflake database.";
    choices = "";
    required = true;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "MFAPasscode";
    defaultValue =  properties.getProperty("mfapasscode", "").toString();
    description =
        "Specifies the passcode to use for multi-factor authentication.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "RoleName";
    defaultValue =  properties.getProperty("rolename", "").toString();
    description =
        "The role of the Snowflake user: PUBLIC, SYSADMIN, or ACCOUNTADMIN.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "CredentialsLocation";
    // The same literal default that connect stores for credentialslocation. Changing one without
    // the other makes the reported default differ from the value the connector receives when none
    // is set.
    defaultValue =  properties.getProperty("credentialslocation", "%APPDATA%\\ExampleVendor\\Snowflake Data Provider\\CredentialsFile.txt").toString();
    description =
        "The location of the settings file where credentials are saved.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "UseVirtualHosting";
    defaultValue =  properties.getProperty("usevirtualhosting", "true").toString();
    description =
        "If true (default), buckets will be referenced in the request using the hosted-style request: http://yourbucket.s3.amazonaws.com/yourobject. If set to false, the bean will use the path-style request: http://s3.amazonaws.com/yourbucket/yourobject. Note that this property will be set to false, in case of an S3 based custom service when the CustomURL is specified.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "AzureTenant";
    defaultValue =  properties.getProperty("azuretenant", "").toString();
    description =
        "The Microsoft Online tenant being used to access data. If not specified, your default tenant is used.";
    choices = "";
    required = true;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "ProofKey";
    defaultValue =  properties.getProperty("proofkey", "").toString();
    description =
        "The ProofKey for authentication with Snowflake database. This is usually derived from GetSSOAuthorizationURL call.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "ExternalToken";
    defaultValue =  properties.getProperty("externaltoken", "").toString();
    description =
        "The External Token for authentication with the Snowflake database. This is usually derived from the external handler. For example, handle the callback URL from procedure GetSSOAuthorizationURL will get this token.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "SSOProperties";
    defaultValue =  properties.getProperty("ssoproperties", "").toString();
    description =
        "Additional properties required to connect to the identity provider in a semicolon-separated list.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "PrivateKey";
    defaultValue =  properties.getProperty("privatekey", "").toString();
    description =
        "The private key provided for key pair authentication with Snowflake.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "PrivateKeyPassword";
    defaultValue =  properties.getProperty("privatekeypassword", "").toString();
    description =
        "The password for the private key specified in the PrivateKey property, if required.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "PrivateKeyType";
    // The 16 choices include the default USER. An entry found in the URL keeps its URL value, so a
    // value outside the list is still reported as current, with the list only as the offered
    // options.
    defaultValue =  properties.getProperty("privatekeytype", "USER").toString();
    description =
        "The type of key store containing the private key to use with key pair authentication.";
    choices = "USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "PrivateKeySubject";
    defaultValue =  properties.getProperty("privatekeysubject", "*").toString();
    description =
        "The subject of the certificate containing the private key to use with key pair authentication.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "InitiateOAuth";
    // Three choices: OFF, GETANDREFRESH and REFRESH. A value from the properties argument is
    // reported as given and is not checked against them.
    defaultValue =  properties.getProperty("initiateoauth", "OFF").toString();
    description =
        "Set this property to initiate the process to obtain or refresh the OAuth access token when you connect.";
    choices = "OFF,GETANDREFRESH,REFRESH";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "OAuthClientId";
    defaultValue =  properties.getProperty("oauthclientid", "").toString();
    description =
        "The client Id assigned when you register your application with an OAuth authorization server.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "OAuthClientSecret";
    defaultValue =  properties.getProperty("oauthclientsecret", "").toString();
    description =
        "The client secret assigned when you register your application with an OAuth authorization server.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "OAuthAccessToken";
    defaultValue =  properties.getProperty("oauthaccesstoken", "").toString();
    description =
        "The access token for connecting using OAuth.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "CallbackURL";
    defaultValue =  properties.getProperty("callbackurl", "").toString();
    description =
        "The OAuth callback URL to return to when authenticating. This value must match the callback URL you specify in your Add-In settings.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "State";
    defaultValue =  properties.getProperty("state", "").toString();
    description =
        "An optional value that has meaning for your OAuth App.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "OAuthSettingsLocation";
    // Another %APPDATA% path default, kept as the same text connect stores for
    // oauthsettingslocation.
    defaultValue =  properties.getProperty("oauthsettingslocation", "%APPDATA%\\ExampleVendor\\Snowflake Data Provider\\OAuthSettings.txt").toString();
    description =
        "The location of the settings file where OAuth values are saved when InitiateOAuth is set to GETANDREFRESH or REFRESH . Alternatively, you can hold this location in memory by specifying a value starting with 'memory://'.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "OAuthAuthenticator";
    // Choice text is reported exactly as written, so its case differs between settings, as with
    // None here and NONE for FirewallType.
    defaultValue =  properties.getProperty("oauthauthenticator", "None").toString();
    description =
        "This determines the authenticator that the OAuth application requests from Snowflake.";
    choices = "None,Azure,OKTA";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "Scope";
    defaultValue =  properties.getProperty("scope", "").toString();
    description =
        "This determines the scopes that the OAuth application requests from Snowflake.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "OAuthAuthorizationURL";
    defaultValue =  properties.getProperty("oauthauthorizationurl", "").toString();
    description =
        "The authorization URL for the OAuth service.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "OAuthAccessTokenURL";
    defaultValue =  properties.getProperty("oauthaccesstokenurl", "").toString();
    description =
        "The URL to retrieve the OAuth access token from.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "OAuthVerifier";
    defaultValue =  properties.getProperty("oauthverifier", "").toString();
    description =
        "The verifier code returned from the OAuth authorization URL.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "PKCEVerifier";
    defaultValue =  properties.getProperty("pkceverifier", "").toString();
    description =
        "A random value used as input for calling GetOAuthAccessToken in the PKCE flow.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "OAuthRefreshToken";
    defaultValue =  properties.getProperty("oauthrefreshtoken", "").toString();
    description =
        "The OAuth refresh token for the corresponding OAuth access token.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "OAuthExpiresIn";
    defaultValue =  properties.getProperty("oauthexpiresin", "").toString();
    description =
        "The lifetime in seconds of the OAuth AccessToken.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "OAuthTokenTimestamp";
    defaultValue =  properties.getProperty("oauthtokentimestamp", "").toString();
    description =
        "The Unix epoch timestamp in milliseconds when the current Access Token was created.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "SSLServerCert";
    defaultValue =  properties.getProperty("sslservercert", "").toString();
    description =
        "The certificate to be accepted from the server when connecting using TLS/SSL.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "FirewallType";
    defaultValue =  properties.getProperty("firewalltype", "NONE").toString();
    description =
        "The protocol used by a proxy-based firewall.";
    choices = "NONE,TUNNEL,SOCKS4,SOCKS5";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "FirewallServer";
    defaultValue =  properties.getProperty("firewallserver", "").toString();
    description =
        "The name or IP address of a proxy-based firewall.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "FirewallPort";
    defaultValue =  properties.getProperty("firewallport", "0").toString();
    description =
        "The TCP port for a proxy-based firewall.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "FirewallUser";
    defaultValue =  properties.getProperty("firewalluser", "").toString();
    description =
        "The user name to use to authenticate with a proxy-based firewall.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "FirewallPassword";
    defaultValue =  properties.getProperty("firewallpassword", "").toString();
    description =
        "A password used to authenticate to a proxy-based firewall.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "ProxyAutoDetect";
    defaultValue =  properties.getProperty("proxyautodetect", "False").toString();
    description =
        "This indicates whether to use the system proxy settings or not. This takes precedence over other proxy settings, so you'll need to set ProxyAutoDetect to FALSE in order use custom proxy settings.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "ProxyServer";
    defaultValue =  properties.getProperty("proxyserver", "").toString();
    description =
        "The hostname or IP address of a proxy to route HTTP traffic through.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "ProxyPort";
    defaultValue =  properties.getProperty("proxyport", "80").toString();
    description =
        "The TCP port the ProxyServer proxy is running on.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "ProxyAuthScheme";
    defaultValue =  properties.getProperty("proxyauthscheme", "BASIC").toString();
    description =
        "The authentication type to use to authenticate to the ProxyServer proxy.";
    choices = "BASIC,DIGEST,NONE,NEGOTIATE,NTLM,PROPRIETARY";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "ProxyUser";
    defaultValue =  properties.getProperty("proxyuser", "").toString();
    description =
        "A user name to be used to authenticate to the ProxyServer proxy.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "ProxyPassword";
    defaultValue =  properties.getProperty("proxypassword", "").toString();
    description =
        "A password to be used to authenticate to the ProxyServer proxy.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "ProxySSLType";
    defaultValue =  properties.getProperty("proxyssltype", "AUTO").toString();
    description =
        "The SSL type to use when connecting to the ProxyServer proxy.";
    choices = "AUTO,ALWAYS,NEVER,TUNNEL";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "ProxyExceptions";
    defaultValue =  properties.getProperty("proxyexceptions", "").toString();
    description =
        "A semicolon separated list of destination hostnames or IPs that are exempt from connecting through the ProxyServer .";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "Logfile";
    defaultValue =  properties.getProperty("logfile", "").toString();
    description =
        "A filepath which designates the name and location of the log file.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "Verbosity";
    defaultValue =  properties.getProperty("verbosity", "1").toString();
    description =
        "The verbosity level that determines the amount of detail included in the log file.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "LogModules";
    defaultValue =  properties.getProperty("logmodules", "").toString();
    description =
        "Core modules to be included in the log file.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "MaxLogFileSize";
    // The same "100MB" text connect stores as the maxlogfilesize default.
    defaultValue =  properties.getProperty("maxlogfilesize", "100MB").toString();
    description =
        "A string specifying the maximum size in bytes for a log file (for example, 10 MB).";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "MaxLogFileCount";
    defaultValue =  properties.getProperty("maxlogfilecount", "-1").toString();
    description =
        "A string specifying the maximum file count of log files.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "Location";
    defaultValue =  properties.getProperty("location", "%APPDATA%\\ExampleVendor\\Snowflake Data Provider\\Schema").toString();
    description =
        "A path to the directory that contains the schema files defining tables, views, and stored procedures.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "BrowsableSchemas";
    defaultValue =  properties.getProperty("browsableschemas", "").toString();
    description =
        "This property restricts the schemas reported to a subset of the available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "Tables";
    defaultValue =  properties.getProperty("tables", "").toString();
    description =
        "This property restricts the tables reported to a subset of the available tables. For example, Tables=TableA,TableB,TableC.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "Views";
    defaultValue =  properties.getProperty("views", "").toString();
    description =
        "Restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "Database";
    defaultValue =  properties.getProperty("database", "").toString();
    description =
        "The name of the Snowflake database.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "Schema";
    defaultValue =  properties.getProperty("schema", "").toString();
    description =
        "The schema of the Snowflake database.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "AutoCache";
    defaultValue =  properties.getProperty("autocache", "false").toString();
    description =
        "Automatically caches the results of SELECT queries into a cache database specified by either CacheLocation or both of CacheConnection and CacheProvider .";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "CacheDriver";
    defaultValue =  properties.getProperty("cachedriver", "").toString();
    description =
        "The database driver used to cache data.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "CacheConnection";
    defaultValue =  properties.getProperty("cacheconnection", "").toString();
    description =
        "The connection string for the cache database. This property is always used in conjunction with CacheProvider . Setting both properties will override the value set for CacheLocation for caching data.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "CacheLocation";
    defaultValue =  properties.getProperty("cachelocation", "%APPDATA%\\ExampleVendor\\Snowflake Data Provider").toString();
    description =
        "Specifies the path to the cache when caching to a file.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "CacheTolerance";
    defaultValue =  properties.getProperty("cachetolerance", "600").toString();
    description =
        "The tolerance for stale data in the cache specified in seconds when using AutoCache .";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "Offline";
    defaultValue =  properties.getProperty("offline", "false").toString();
    description =
        "Use offline mode to get the data from the cache instead of the live source.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "CacheMetadata";
    defaultValue =  properties.getProperty("cachemetadata", "false").toString();
    description =
        "This property determines whether or not to cache the table metadata to a file store.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "AllowPreparedStatement";
    defaultValue =  properties.getProperty("allowpreparedstatement", "False").toString();
    description =
        "Prepare a query statement before its execution.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "AllowUserVariables";
    defaultValue =  properties.getProperty("allowuservariables", "false").toString();
    description =
        "When set to True, user variables (prefixed by an $) can be used in SQL queries.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "ApplicationName";
    defaultValue =  properties.getProperty("applicationname", "").toString();
    description =
        "The application name connection string property expresses the HTTP User-Agent.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "AsyncQueryTimeout";
    defaultValue =  properties.getProperty("asyncquerytimeout", "300").toString();
    description =
        "The timeout for asynchronous requests issued by the provider to download large result sets.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "BatchMode";
    defaultValue =  properties.getProperty("batchmode", "Auto").toString();
    description =
        "Allow specifying the batch mode. Default: Auto.";
    // Offers Auto, Binding and Upload; the default Auto is the same text connect stores for
    // batchmode.
    choices = "Auto,Binding,Upload";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "BatchSize";
    defaultValue =  properties.getProperty("batchsize", "0").toString();
    description =
        "The maximum size of each batch operation to submit.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "ConnectionLifeTime";
    defaultValue =  properties.getProperty("connectionlifetime", "0").toString();
    description =
        "The maximum lifetime of a connection in seconds. Once the time has elapsed, the connection object is disposed.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "ConnectOnOpen";
    defaultValue =  properties.getProperty("connectonopen", "false").toString();
    description =
        "This property specifies whether to connect to the Snowflake when the connection is opened.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "CustomStage";
    defaultValue =  properties.getProperty("customstage", "").toString();
    description =
        "The name of a custom stage to use during bulk write operations.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "ExternalStageAWSAccessKey";
    defaultValue =  properties.getProperty("externalstageawsaccesskey", "").toString();
    description =
        "Your AWS account access key. Only used when defining a CustomStage for bulk write operations.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "ExternalStageAWSSecretKey";
    defaultValue =  properties.getProperty("externalstageawssecretkey", "").toString();
    description =
        "Your AWS account secret key. Only used when defining a CustomStage for bulk write operations.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "ExternalStageAzureSASToken";
    defaultValue =  properties.getProperty("externalstageazuresastoken", "").toString();
    description =
        "The string value of the Azure Blob shared access signature.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "IgnoreCase";
    defaultValue =  properties.getProperty("ignorecase", "false").toString();
    description =
        "Whether to ignore case in identifiers. Default: false.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "IncludeTableTypes";
    defaultValue =  properties.getProperty("includetabletypes", "False").toString();
    description =
        "If set to true, the provider will report the types of individual tables and views.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "MaxRows";
    defaultValue =  properties.getProperty("maxrows", "-1").toString();
    description =
        "Limits the number of rows returned when no aggregation or GROUP BY is used in the query. This takes precedence over LIMIT clauses.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "MaxThreads";
    defaultValue =  properties.getProperty("maxthreads", "5").toString();
    description =
        "Specifies the number of concurrent requests.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "MergeDelete";
    defaultValue =  properties.getProperty("mergedelete", "false").toString();
    description =
        "A boolean indicating whether batch DELETE statements should be converted to MERGE statements automatically. Only used when the DELETE statement's where clause contains a table's primary key field only and they are combined with AND logical operator.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "MergeInsert";
    defaultValue =  properties.getProperty("mergeinsert", "false").toString();
    description =
        "A boolean indicating whether INSERT statements should be converted to MERGE statements automatically. Only used when the INSERT contains a table's primary key field.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "MergeUpdate";
    defaultValue =  properties.getProperty("mergeupdate", "false").toString();
    description =
        "A boolean indicating whether batch UPDATE statements should be converted to MERGE statements automatically. Only used when the UPDATE statement's where clause contains a table's primary key field only and they are combined with AND logical operator.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "Other";
    defaultValue =  properties.getProperty("other", "").toString();
    description =
        "These hidden properties are used only in specific use cases.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "Pagesize";
    defaultValue =  properties.getProperty("pagesize", "5000").toString();
    description =
        "The maximum number of results to return per page from Snowflake.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "PoolIdleTimeout";
    defaultValue =  properties.getProperty("poolidletimeout", "60").toString();
    description =
        "The allowed idle time for a connection before it is closed.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "PoolMaxSize";
    defaultValue =  properties.getProperty("poolmaxsize", "100").toString();
    description =
        "The maximum connections in the pool.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "PoolMinSize";
    defaultValue =  properties.getProperty("poolminsize", "1").toString();
    description =
        "The minimum number of connections in the pool.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "PoolWaitTime";
    defaultValue =  properties.getProperty("poolwaittime", "60").toString();
    description =
        "The max seconds to wait for an available connection.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "PseudoColumns";
    defaultValue =  properties.getProperty("pseudocolumns", "").toString();
    description =
        "This property indicates whether or not to include pseudo columns as columns to the table.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "QueryPassthrough";
    defaultValue =  properties.getProperty("querypassthrough", "false").toString();
    description =
        "This option passes the query to the Snowflake server as is.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "Readonly";
    defaultValue =  properties.getProperty("readonly", "false").toString();
    description =
        "You can use this property to enforce read-only access to Snowflake from the provider.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "ReplaceInvalidUTF8Chars";
    defaultValue =  properties.getProperty("replaceinvalidutf8chars", "false").toString();
    description =
        "Specifies whether to repalce invalid UTF8 characters with a '?'.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "RetryOnS3Timeout";
    defaultValue =  properties.getProperty("retryons3timeout", "false").toString();
    description =
        "Whether or not to retry when network issues occur at during chunk downloading.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "RTK";
    // Reported from the properties argument or "" only. The static key set through setRTK, which
    // connect would fill in, is not read here, so a stored key never shows up in this list.
    defaultValue =  properties.getProperty("rtk", "").toString();
    description =
        "The runtime key used for licensing.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "SessionIdleTimeout";
    defaultValue =  properties.getProperty("sessionidletimeout", "240").toString();
    description =
        "The timeout minutes for Session, the values comes from Snowflake's session policy, which indicate the session policy parameter SESSION_IDLE_TIMEOUT_MINS. The default value is 240 minutes.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "SessionParameters";
    defaultValue =  properties.getProperty("sessionparameters", "").toString();
    description =
        "The session parameters for Snowflake. For example: SessionParameters='QUERY_TAG=MyTag;QUOTED_IDENTIFIERS_IGNORE_CASE=True;';.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "Timeout";
    defaultValue =  properties.getProperty("timeout", "120").toString();
    description =
        "The value in seconds until the timeout error is thrown, canceling the operation.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "UseAsyncQuery";
    defaultValue =  properties.getProperty("useasyncquery", "false").toString();
    description =
        "This field sets whether async query is enabled.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    name = "UseConnectionPooling";
    defaultValue =  properties.getProperty("useconnectionpooling", "False").toString();
    description =
        "This property enables connection pooling.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // The last entry. Names that connect accepts without a default, such as fetchsize or
    // timestringformat, have no block here and are not reported.
    name = "UserDefinedViews";
    defaultValue =  properties.getProperty("userdefinedviews", "").toString();
    description =
        "A filepath pointing to the JSON configuration file containing your custom views.";
    choices = "";
    required = false;
    existing = connProps.get(name.toLowerCase());
    if(existing != null) {
      existing.description = description;
      existing.name = name;
      existing.required = required;
      existing.choices = choices.split(",").length == 1 ? null : choices.split(",");
      propertyInfoList.add(existing);
    }
    else {
      propertyInfoList.add(new ConnectionProperty(name, defaultValue, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // Converts the collected entries into DriverPropertyInfo in list order. User and Password,
    // matched ignoring case, get a trailing space appended, so "User" is reported as "User "; all
    // other names go out unchanged.
    List<DriverPropertyInfo> infoList = new ArrayList<DriverPropertyInfo>();
    for(int i = 0; i < propertyInfoList.size(); i++) {
      ConnectionProperty connectionProperty = propertyInfoList.get(i);
      String propertyName = connectionProperty.name;
      if(propertyName.equalsIgnoreCase("user")) {
        propertyName = propertyName + " ";
      }
      else if(propertyName.equalsIgnoreCase("password")) {
        propertyName = propertyName + " ";
      }
      infoList.add(createPropertyInfo(propertyName, connectionProperty.value, connectionProperty.required, connectionProperty.description, connectionProperty.choices));
    }
    // With an empty array as the argument, toArray allocates a result of the right size.
    return infoList.toArray(new DriverPropertyInfo[0]);
  }

  /**
   * Turns each remaining row of the reader into one DriverPropertyInfo. It takes the name column,
   * column 3 as value, column 4 as choices, column 5 as description, and column 6 as the required
   * flag, which is true only when that text equals "true" in any case. The reader is read forward
   * until next returns false.
   */
  private DriverPropertyInfo[] buildPropertyInfoFromSchema(PropertyReader connInfo)
  {
    List<DriverPropertyInfo> infoList = new ArrayList<DriverPropertyInfo>();
    while (connInfo.next())
    {
      // Choices are split only when the text contains a comma. "A,B,C" gives three choices, while
      // "A" or "" gives null, the same outcome as the hand-written entries.
      String choices = connInfo.get(4);
      infoList.add(createPropertyInfo(connInfo.get(PropertySchemas.NAME), 
          connInfo.get(3), 
          connInfo.get(6).equalsIgnoreCase("true"), 
          connInfo.get(5), choices
          .indexOf(",") > -1 ? choices.split(",") : null));
    }
    return infoList.toArray(new DriverPropertyInfo[infoList.size()]);
  }

  /**
   * Decides one entry of the connector table from the caller's properties, checking in order. The
   * CustomizedLog key, in any case, is copied as the raw object only when present and is never
   * defaulted. An InputStream value is kept as the object, and any other present value is stored
   * through toString. An absent key gets the default, or nothing when the default is null.
   */
  private static void putPropertyWithDefault(Hashtable<String, Object> target, String name, Properties source, String key, String defaultValue) {
    Object sourceValue = source.get(key);
    if (StringHelper.equalsIgnoreCase("CustomizedLog", key)) {
      if (source.containsKey(key)) {
        target.put(key, sourceValue);
      }
    } else if ((sourceValue instanceof InputStream)) {
      target.put(key, sourceValue);
    } else if (source.containsKey(key)) {
      // A source value of Integer 50 under "batchsize" is stored as "50". Properties cannot map a
      // key to null, so a present key always has a value to convert.
      target.put(key, sourceValue.toString());
    } else if (defaultValue != null) {
      target.put(key, defaultValue);
    }
  }

  /**
   * Stores an InputStream as the object and anything else as its toString text. The value must be
   * non-null; the alias loop meets this because Properties values are never null.
   */
  private static void putPropertyValue(Hashtable<String, Object> target, String name, Object value) {
    if ((value instanceof InputStream)) {
      target.put(name, value);
    } else {
      target.put(name, value.toString());
    }
  }

  /**
   * Creates the DriverPropertyInfo with a null value and then sets each public field. A null
   * currentValue leaves value null, and choices stays null for free-text settings.
   */
  private DriverPropertyInfo createPropertyInfo(String name, String currentValue, boolean required, String description, String[] choices)
  {
    DriverPropertyInfo dpi = new DriverPropertyInfo(name, null);
    dpi.value = (currentValue != null ? currentValue.toString() : null);
    dpi.required = required;
    dpi.description = description;
    dpi.choices = choices;

    return dpi;
  }

  /**
   * Reports false to JDBC callers, so the driver makes no claim of full JDBC compliance.
   */
  public boolean jdbcCompliant() {
    return false;
  }

  /**
   * Always throws UnsupportedOperationException with a fixed message; no Logger is ever returned.
   */
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Mutable holder for one entry while getPropertyInfo builds its list. The fields are public
   * because the blocks there overwrite name, description, required and choices on entries first
   * created from URL settings. As a non-static inner class, each instance is tied to a driver
   * instance.
   */
  class ConnectionProperty
  {
    public String name;
    public String value;
    public boolean required;
    public String description;
    public String[] choices;

    /**
     * Entries made from URL settings pass a null description, null choices and required false. The
     * blocks in getPropertyInfo replace these when the lowercase name matches.
     */
    public ConnectionProperty(String name, String value, boolean required, String description, String[] choices)
    {
      this.name = name;
      this.value = value;
      this.required = required;
      this.description = description;
      this.choices = choices;
    }
  }

  
  /**
   * Gathers product details from ProductInfo into a new Hashtable on each call. "sync", in any
   * case, adds the preferred cache options and two sync fields and leaves out License. "cloudhub"
   * and "enterprisehub" only leave out License, and any other argument, null included, gets the
   * base fields plus License. Hashtable rejects null values, so each lookup used here must return
   * non-null or put throws NullPointerException.
   */
  public static Hashtable getInformation(String s)
  {
    Hashtable info = new Hashtable();
    
    
    info.put("Product", ProductInfo.get("Product"));
    info.put("Version", ProductInfo.get("Version"));
    info.put("Datasource", ProductInfo.get("Datasource"));    
    info.put("NodeId", ProductInfo.get("NodeId"));
    info.put("HelpURL", ProductInfo.get("HelpURL"));
    info.put("SKU", ProductInfo.get("SKU"));
    info.put("Location", ProductInfo.get("Location"));
    info.put("Environment", ProductInfo.get("Environment"));   
    info.put("EnterpriseHubVersion", ProductInfo.get("EnterpriseHubVersion"));
    info.put("AppCfg", ProductInfo.get("AppCfg"));
    info.put("MarketingCategory", ProductInfo.get("MarketingCategory"));
    info.put("RealDB", ProductInfo.get("RealDB"));
    
    // Calling equalsIgnoreCase on the literal accepts a null argument, which simply fails this
    // test and the ones below.
    if ("sync".equalsIgnoreCase(s)) {
      info.put(SettingKey.PreferredCacheOptions.toString(), FormatSettings.defaults.get(SettingKey.PreferredCacheOptions));
      info.put("DataSyncVersion", ProductInfo.get("DataSyncVersion"));    
      info.put("DataSyncCategory", ProductInfo.get("DataSyncCategory"));
    }    
    
    
    // With s = "CloudHub" License is skipped; with s = "desktop" or null it is included.
    if ((!"cloudhub".equalsIgnoreCase(s)) && 
        (!"enterprisehub".equalsIgnoreCase(s)) && 
        (!"sync".equalsIgnoreCase(s))) {
      info.put("License", ProductInfo.get("License"));
    }
    return info;
  }
  
  /**
   * Lists the schema rows for the given schema name as string arrays. When includeHidden is true,
   * rows marked not visible are included as well.
   */
  public static List<String[]> getPropertyInfo(String schemaName, boolean includeHidden)
  {
    // A raw list holding String arrays, which the caller receives as List<String[]>.
    List propertyInfo = new ArrayList();
    
    // The same schema lookup that alias URLs use in connect and getPropertyInfo.
    PropertyReader connInfo = PropertySchemas.get(schemaName);
    
    while (connInfo.next())
    {
      // With includeHidden false, only rows that report isVisible are returned.
      if ((includeHidden) || (connInfo.isVisible()))
      {
        // Each kept row is copied into an 18-element array, columns 0 through 17 in order. The
        // JDBC paths above read column 3 as the default, 4 as choices, 5 as description and 6 as
        // the required text.
        propertyInfo.add(new String[] { 
          connInfo.get(0), 
          connInfo.get(1), 
          connInfo.get(2), 
          connInfo.get(3), 
          connInfo.get(4), 
          connInfo.get(5), 
          connInfo.get(6), 
          connInfo.get(7), 
          connInfo.get(8), 
          connInfo.get(9), 
          connInfo.get(10), 
          connInfo.get(11), 
          connInfo.get(12), 
          connInfo.get(13), 
          connInfo.get(14), 
          connInfo.get(15), 
          connInfo.get(16), 
          connInfo.get(17) });
      }
    }
    return propertyInfo;
  }
}
