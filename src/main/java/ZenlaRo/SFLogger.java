package ZenlaRo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes log lines to the Logfile. A line is written when its level (1 to 5) is at most the
 * Verbosity and its category's module is listed in LogModules (empty = every module). The file
 * rolls over when it would grow past MaxLogFileSize, keeping at most MaxLogFileCount files
 * (-1 = no limit). Secret values in a message are masked before it reaches the file.
 */
public class SFLogger
{
    private static final Pattern JSON_SECRET = Pattern.compile(
        "(\"(?:\\w*(?:password|passcode|token|secret)|privatekey)\"\\s*:\\s*\")((?:[^\"\\\\]|\\\\.)*)(\")",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern PAIR_SECRET = Pattern.compile(
        "((?:password|proxypassword|firewallpassword|privatekeypassword|mfapasscode|oauthclientsecret|oauthaccesstoken|oauthrefreshtoken|rtk)\\s*=\\s*)([^;]*)",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern TOKEN_SECRET = Pattern.compile("(Token=\")([^\"]*)(\")", Pattern.CASE_INSENSITIVE);

    private final File file;
    private final int verbosity;
    private final List<String> modules;
    private final long maxFileSize;
    private final int maxFileCount;

    /**
     * @param logFile     the file to write to
     * @param verbosity   the highest level written (1 to 5)
     * @param logModules  module names separated by ';' or ','; empty for all
     * @param maxFileSize bytes before the file rolls over; 0 or less = never
     * @param maxFileCount files kept in all, the current one included; -1 = no limit
     */
    public SFLogger(String logFile, int verbosity, String logModules, long maxFileSize, int maxFileCount)
    {
        this.file = new File(logFile);
        this.verbosity = verbosity;
        this.modules = new ArrayList<String>();
        for (String m : StringHelper.split(StringHelper.replace(logModules, ",", ";"), true, ";"))
        {
            modules.add(m.toUpperCase());
        }
        this.maxFileSize = maxFileSize;
        this.maxFileCount = maxFileCount;
    }

    /** A size such as "100MB", "512KB", "2GB" or a plain byte count; the default when unreadable. */
    public static long parseFileSize(String size, long defaultValue)
    {
        if (StringHelper.isNullOrEmpty(size))
        {
            return defaultValue;
        }
        String s = size.trim().toUpperCase();
        long unit = 1;
        if (s.endsWith("KB")) { unit = 1024L; }
        else if (s.endsWith("MB")) { unit = 1024L * 1024; }
        else if (s.endsWith("GB")) { unit = 1024L * 1024 * 1024; }
        if (unit > 1)
        {
            s = s.substring(0, s.length() - 2).trim();
        }
        long n = StringHelper.parseLong(s, -1);
        return n < 0 ? defaultValue : n * unit;
    }

    /** Whether a line of this level and category would be written. */
    public boolean isEnabled(int level, LogCategory category)
    {
        if (level > verbosity)
        {
            return false;
        }
        return modules.isEmpty() || (category != null && modules.contains(category.getModule().toUpperCase()));
    }

    public void log(int level, LogCategory category, String message)
    {
        if (!isEnabled(level, category))
        {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date())
            + "\t" + level + "\t" + (category == null ? "" : category.toString()) + "\t"
            + mask(message) + System.lineSeparator();
        write(line.getBytes(StandardCharsets.UTF_8));
    }

    /** Fills the {n} placeholders of the pattern with the args, then logs it. */
    public void logFormat(int level, LogCategory category, String pattern, String[] args)
    {
        logFormat(level, category, pattern, (Object[]) args);
    }

    public void logFormat(int level, LogCategory category, String pattern, Object... args)
    {
        if (isEnabled(level, category))
        {
            log(level, category, StringHelper.format(pattern, args));
        }
    }

    /** Replaces the values of secret fields (JSON members, name=value pairs, tokens). */
    static String mask(String message)
    {
        if (message == null)
        {
            return "";
        }
        String m = replaceGroup(JSON_SECRET, message);
        m = replaceGroup(TOKEN_SECRET, m);
        Matcher pm = PAIR_SECRET.matcher(m);
        return pm.replaceAll("$1" + Matcher.quoteReplacement(StringHelper.MASK));
    }

    private static String replaceGroup(Pattern p, String s)
    {
        return p.matcher(s).replaceAll("$1" + Matcher.quoteReplacement(StringHelper.MASK) + "$3");
    }

    private synchronized void write(byte[] line)
    {
        try
        {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.exists())
            {
                dir.mkdirs();
            }
            if (maxFileSize > 0 && file.exists() && file.length() > 0 && file.length() + line.length > maxFileSize)
            {
                rollOver();
            }
            try (OutputStream out = new FileOutputStream(file, true))
            {
                out.write(line);
            }
        }
        catch (IOException e)
        {
            // Logging never fails the operation that logs.
        }
    }

    /** Renames the current file to name.N.ext (N = 1 newest) and drops the files past the count. */
    private void rollOver() throws IOException
    {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File dir = file.getAbsoluteFile().getParentFile();
        int last = 1;
        while (new File(dir, base + "." + last + ext).exists())
        {
            last++;
        }
        for (int i = last - 1; i >= 1; i--)
        {
            File from = new File(dir, base + "." + i + ext);
            if (maxFileCount >= 0 && i + 1 >= maxFileCount)
            {
                from.delete();
            }
            else
            {
                from.renameTo(new File(dir, base + "." + (i + 1) + ext));
            }
        }
        if (maxFileCount >= 0 && maxFileCount <= 1)
        {
            file.delete();
        }
        else
        {
            file.renameTo(new File(dir, base + ".1" + ext));
        }
    }
}
