/*
 * Rewrites a text file, usually XML, so that each password attribute whose value starts with '!'
 * and lies outside an XML comment holds ChecksumHelper.encAsc of the rest of the value.
 * encryptPasswordsFromFile reads the whole file into a buffer and passes it to encryptPasswords.
 * It writes the buffer back over the same file only when that pass reports a change.
 */
package oracle.spatial.ws.common;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import oracle.spatial.security.ChecksumHelper;

/**
 * Utility class to encrypt passwords in text files.
 */
public class EncryptPasswords
{
    private static final String END_XML_ATTRIBUTE = "\"";
    private static final String END_XML_COMMENT_TAG = "-->";
    private static final String BEGIN_XML_COMMENT_TAG = "<!--";
    /**
     * The leading '!' marks a plain-text value; the rewrite drops it, so an encrypted value no
     * longer matches and a second run leaves it alone.
     */
    private static final String PASSWORD_LABEL_TO_ENCRYPT = "password=\"!";

    private EncryptPasswords() {}

    /**
     * Edits buf in place and returns whether at least one value was replaced. A marker counts as
     * inside a comment when a "<!--" comes before it with no "-->" after that opening; the scan
     * then resumes after the comment's close.
     */
    private static boolean encryptPasswords(StringBuilder buf)
    {
        int pos = 0;
        boolean changed = false;
        int i, last = -1;

        while ((i = buf.indexOf(PASSWORD_LABEL_TO_ENCRYPT, pos)) != -1)
        {
            last = -1;
            // don't encrypt passwords inside comments
            int comment = buf.lastIndexOf(BEGIN_XML_COMMENT_TAG, i);
            if (comment != -1)
            {
                last = buf.lastIndexOf(END_XML_COMMENT_TAG, i);
                if (last == -1 || comment > last)
                {
                    // For an unterminated comment indexOf returns -1, which gives 2; that does not
                    // move pos forward past 2, so the check below throws instead of looping forever.
                    int next_clause = buf.indexOf(END_XML_COMMENT_TAG, comment) + END_XML_COMMENT_TAG.length();
                    if (next_clause <= pos)
                        throw new IllegalStateException();
                    pos = next_clause;
                    continue;
                }
            }
            changed = true;
            // Example: for password="!abc" found at i, start is i+11, end is i+14 and pwd is
            // "abc"; replacing from start-1 removes the '!' as well. With no closing quote, end is
            // -1 and substring throws.
            int start = i + PASSWORD_LABEL_TO_ENCRYPT.length();
            int end = buf.indexOf(END_XML_ATTRIBUTE, start);
            String pwd = buf.substring(start, end);
            pwd = ChecksumHelper.encAsc(pwd);
            buf.replace(start - 1, end, pwd);
            pos = start + pwd.length() + END_XML_COMMENT_TAG.length();
        }
        return changed;
    }

    public static void encryptPasswordsFromFile(String file) throws IOException
    {
        FileReader in = null;
        StringBuilder buf;
        try
        {
            File f = new File(file);
            // The file length only sets the starting capacity; reading and writing both use the
            // platform default charset.
            buf = new StringBuilder((int) f.length());
            in = new FileReader(f);
            char[] chars = new char[4096];
            int k;
            while ((k = in.read(chars)) != -1)
                buf.append(chars, 0, k);
        }
        finally
        {
            if (in != null)
            {
                in.close();
                in = null;
            }
        }

        // A file with no plain marker is never reopened for writing.
        if (encryptPasswords(buf))
        {
            FileWriter out = null;
            try
            {
                // write in the same file
                out = new FileWriter(file);
                int length = buf.length();
                char[] chars = new char[length];
                buf.getChars(0, length, chars, 0);
                out.write(chars, 0, length);
            }
            finally
            {
                if (out != null)
                {
                    out.flush();
                    out.close();
                    out = null;
                }
            }
        }
    }
}
