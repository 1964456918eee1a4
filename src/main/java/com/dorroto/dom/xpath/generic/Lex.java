package com.dorroto.dom.xpath.generic;

import java.io.IOException;

/**
 * Splits a text into tokens at the given delimiter characters. The flags are the sum of the
 * constants below: GenericXPath reads a path with 19 (DELIMITERS, TRIM, GROUP) and a function call
 * with 51 (the same plus UNQUOTE).
 */
public class Lex
{
    /** readToken returns a delimiter as a token of its own; otherwise delimiters are skipped. */
    public static final int DELIMITERS = 1;
    /** Whitespace before and after a token is skipped. */
    public static final int TRIM = 2;
    /** A delimiter inside quotes, brackets or parentheses does not end a token. */
    public static final int GROUP = 16;
    /** Quotes are left out of tokens, so 'm' reads as m. */
    public static final int UNQUOTE = 32;

    private String text;
    private String delimiters;
    private int flags;
    private int position;

    public Lex(String text, String delimiters, int flags)
    {
        this.text = text;
        this.delimiters = delimiters;
        this.flags = flags;
    }

    private boolean isSet(int flag)
    {
        return (flags & flag) != 0;
    }

    private void skip()
    {
        while (position < text.length()
            && (isSet(TRIM) && Character.isWhitespace(text.charAt(position))
                || ! isSet(DELIMITERS) && delimiters.indexOf(text.charAt(position)) != -1))
            position++;
    }

    public boolean eof()
    {
        skip();
        return position >= text.length();
    }

    /**
     * The next character, or -1 at the end.
     */
    public int peek()
    {
        return eof() ? -1 : text.charAt(position);
    }

    public int read()
    {
        int c = peek();
        if (c != -1) position++;
        return c;
    }

    public void readChar(char expected) throws IOException
    {
        if (read() != expected)
            throw new IOException("'" + expected + "' expected at " + position + " in " + text);
    }

    public String readToken() throws IOException
    {
        if (eof()) throw new IOException("unexpected end of " + text);

        char c = text.charAt(position);
        if (delimiters.indexOf(c) != -1)
        {
            position++;
            return String.valueOf(c);
        }

        StringBuffer token = new StringBuffer();
        // With TRIM, trailing whitespace outside quotes is cut at the end.
        int length = 0;
        char quote = 0;
        int depth = 0;
        for (; position < text.length(); position++)
        {
            c = text.charAt(position);
            boolean isQuote = false;
            if (quote != 0)
            {
                isQuote = c == quote;
                if (isQuote) quote = 0;
            }
            else if (isSet(GROUP))
            {
                if (depth == 0 && delimiters.indexOf(c) != -1) break;
                if (c == '\'' || c == '"')
                {
                    quote = c;
                    isQuote = true;
                }
                else if (c == '[' || c == '(') depth++;
                else if ((c == ']' || c == ')') && --depth < 0)
                    throw new IOException("unbalanced '" + c + "' in " + text);
            }
            else if (delimiters.indexOf(c) != -1) break;

            if (! (isQuote && isSet(UNQUOTE))) token.append(c);
            if (! (isSet(TRIM) && Character.isWhitespace(c)) || quote != 0 || isQuote)
                length = token.length();
        }
        if (quote != 0) throw new IOException("unterminated quote in " + text);
        if (depth != 0) throw new IOException("unterminated group in " + text);
        token.setLength(length);
        return token.toString();
    }
}
