package com.dorverix.jxworkbench;

/**
 * This holds one CSV field. The static settings are shared by every instance and by both import
 * and export.
 */
public class JXWCSVFieldBuffer implements CharSequence, Appendable {
    private StringBuffer internalStringBuffer;
    static char columnDelimeter = ',';
    /**
     * The value '\0' means no quoting, so problem characters are escaped with escapeChar instead.
     */
    static char quoteChar = '\0';
    static char multiValuedAttDelimeter = ';';
    static char escapeChar = '\\';
    static boolean useMultipleColumns = false;
    enum binaryHandlingEnum {ignore, useHex, useBase64};
    /**
     * There is no default value. A null value matches none of the handling cases.
     */
    static binaryHandlingEnum binaryHandling;

    public JXWCSVFieldBuffer()
    {
        internalStringBuffer = new StringBuffer();
    }


    public JXWCSVFieldBuffer(String s)
    {
        internalStringBuffer = s == null ? new StringBuffer() : new StringBuffer(s);
    }    
    

    @Override
    public int length() {         
        return internalStringBuffer.length();
        
    }

    @Override
    public char charAt(int i) {
        return internalStringBuffer.charAt(i);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return internalStringBuffer.subSequence(start, end);
    }

    @Override
    public Appendable append(CharSequence charSequence) {
        return internalStringBuffer.append(charSequence);
    }

    @Override
    public Appendable append(CharSequence charSequence, int start, int end) {
        return internalStringBuffer.append(charSequence, start, end);
    }

    @Override
    public Appendable append(char c) {
        return internalStringBuffer.append(c);
    }

    public JXWCSVFieldBuffer insert(int offset, char c) {
        internalStringBuffer.insert(offset, c);
        return this;
    }


      public boolean contains(char c) {
        int size = length();
        for (int i = 0; i < size; i++) {
            if (internalStringBuffer.charAt(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * The escape is inserted before each match, and the extra step skips past the matched
     * character. Example: a,b becomes a\,b.
     */
    private void escape(char c) {
        for (int i=0; i < length(); i++)
        {
            if (internalStringBuffer.charAt(i) == c)
            {
                internalStringBuffer.insert(i, escapeChar);
                i++;    // don't reprocess the escape character
            }
        }
    }

    /**
     * The escape character is escaped first, so the escapes added for delimiters are not doubled.
     * Example: a\b,c becomes a\\b\,c.
     */
    public void escape()
    {
        if (quoteChar == '\0') {
            // escape '\' characters in string (and in particular, any characters that require
            // escaping from intervening in the csv field...
            escape(escapeChar);

            // don't allow any raw column delimeters through
            escape(columnDelimeter);

            // if we are using something other than multiple columns for multiple values, then
            // we need to escape that character, too, if present in the attribute value
            if (!useMultipleColumns)
            {
                escape(multiValuedAttDelimeter);
            }
        } else {
            // Only fields containing a delimiter or quote are quoted. In single-column mode the
            // multi-value delimiter also counts. With quote and escape both '"', a"b,c becomes
            // "a""b,c".
            if (contains(columnDelimeter) || contains(quoteChar) || (!useMultipleColumns) && contains(multiValuedAttDelimeter)) {
                // we have a string with a problem character in it. Escape all the
                // quotechars internal to the final string, then surround the whole string
                // with the quoteChar;
                escape(quoteChar);
                insert(0, quoteChar);
                append(quoteChar);
            }
        }
    }

    /**
     * When the quote and escape characters are the same, an embedded quote is written doubled.
     */
    public static boolean useExcelHack(){
        if (quoteChar == escapeChar){
            return true;
        } else {
            return false;
        }
    }

    /**
     * This reverses escape(). When a quote character is set the buffer must be non-empty, since
     * charAt(0) is read.
     */
    public void unescape() {
        if (quoteChar == '\0') {
            removeEscapeCharacters();
        } else {
            // so, quoteChar is defined.
            // let's first see if we're in quoted form or not.
            boolean quoting = false;
            char lastChar = '\0';
            // Surrounding quotes are removed only when both the first and last characters are
            // quotes.
            if (charAt(0) == quoteChar) {
                if (charAt(length() - 1) == quoteChar) {
                    // remove the surrounding quotes...
                    internalStringBuffer.deleteCharAt(length() - 1);
                    internalStringBuffer.deleteCharAt(0);
                    // from now on, parsing a quoted string...
                    quoting = true;
                }
            }
            for (int i = 0; i < length(); i++) {
                // iterate over the remaining characters, move along to quoteChar.
                char c = internalStringBuffer.charAt(i);
                if (quoting) {
                    // inside quotes... wait for a match on quoteChar...
                    if (c == quoteChar) {
                        // then we check on the escape Char.. if previous character is escapeChar
                        if (lastChar != escapeChar) {
                            // check for the 'double quote' form, which needs the next char if possible;
                            if (useExcelHack() && (i < length() - 1) && internalStringBuffer.charAt(i + 1) == quoteChar) {
                                // shift passed this char. Stay in quoting mode.
                                i++;
                            } else {
                                quoting = false;
                            }
                            // drop the quote character
                            internalStringBuffer.deleteCharAt(i);
                        } else {
                            // it's an escaped quote, so remove the escape character (the quote moves back to i - 1).
                            internalStringBuffer.deleteCharAt(--i);
                        }
                    }
                } else {
                    // not quoting.
                    if (c == quoteChar) {
                        // then if we're not quoting we'll start the quote...
                        // unless it's the 'double quote' form, which needs the next char if possible;
                        if (useExcelHack() && (i < length() - 1) && internalStringBuffer.charAt(i + 1) == quoteChar) {
                            // it's a double escaped double quote, and with useExcelHack on...
                            // shift passed this char.
                            i++;
                        } else {
                            // start quoting...
                            quoting = true;
                        }
                        // drop the quote character
                        internalStringBuffer.deleteCharAt(i);
                    } else {
                        // escapes only count when out of quotes.
                        if (c == escapeChar) {
                            // then delete it and increment...
                            internalStringBuffer.deleteCharAt(i);
                            // After the deletion the escaped character sits at i, and this step
                            // keeps it literally.
                            i++;
                        }
                    }
                }
                // record the last character to detect escaped quotes
                lastChar = c;
            }
        }
    }

    /**
     * After a deletion the next character shifts into i and is skipped, so a doubled escape leaves
     * one. Example: a\\b becomes a\b, and a\,b becomes a,b.
     */
    private void removeEscapeCharacters()
    {
      for (int i=0;i<length();i++)
      {
        if (internalStringBuffer.charAt(i) == escapeChar)
        {
          internalStringBuffer.deleteCharAt(i);
        }
      }
    }

    public String toString(){
        return internalStringBuffer.toString();
    }
}
