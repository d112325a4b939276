package com.selnebex.csv;

import java.io.ByteArrayOutputStream;

/**
 * Parses CSV text into a grid of strings. Row 0 holds the headers, and the accessors below number
 * data rows from 0, skipping the header row.
 */
public class CsvParser {
    String [][] mCsv;
    //  Not a full implementation
    //  but it get's the job done...


    public CsvParser(String data) {
        // Byte 34 is the double quote. It is the enclosure, so commas and line feeds inside a
        // quoted field do not split it.
        parseCsv(data.getBytes(), (byte)',', (byte)34);
    }

    private String byteArrayToString(byte []a) {
        String s = null;
        try {
            s = new String(a, "UTF8");
        } catch(Exception e) { }
        return s;
    }

    private byte [] byteArraySubStr(byte [] array, int position, int length) {
        byte [] out = null;
        if (array == null)
            return out;
        if (array.length < length)
            return out;

        out = new byte[length];
        System.arraycopy(array, position, out, 0, length);
        return out;
    }

    /**
     * Drops single quote bytes and turns each doubled quote into one, so "a""b" becomes a"b. A
     * quote at the start opens the field, so "" is empty. A field with no quote is only decoded.
     */
    private String removeDupQuotes(byte []sect) {
        String out = null;
        if (byteArrayChr(sect, (byte)34) == -1) {
            out = byteArrayToString(sect);
        } else {
            ByteArrayOutputStream out_str = new ByteArrayOutputStream();
            for(int x=0;x<sect.length;x++) {
                if (sect[x] == (byte)34) {
                    if (x > 0 && x < sect.length - 1 && sect[x+1] == (byte)34) {
                        out_str.write((byte)34);
                        x++;
                    }
                } else {
                    out_str.write(sect[x]);
                }
            }
            out = byteArrayToString(out_str.toByteArray());
        }
        return out;
    }

    private int byteArrayChr(byte[] array, byte ch) {
        int i=0;
        for(i=0;i<array.length;i++)
            if (array[i] == ch)
                return i;
        return -1;
    }

    /**
     * Strips leading and trailing CR, LF, tab and space. This also removes the CR left behind when
     * CRLF lines are split on LF only. An all-whitespace or empty field gives an empty array, and
     * a field with nothing to strip is returned as the same array.
     */
    private byte[] byteArrayTrim(byte[] array) {
        byte[] out = null;
        int start=-1, stop=-1;

        if (array == null || array.length == 0)
            return new byte[0];
        for(int i=0;i<array.length;i++) {
            if (array[i] != 13 && array[i] != 10 && array[i] != 9 && array[i] != 32) {
                start = i;
                break;
            }
        }
        if (start == -1)
            return new byte [0];
        for(int i=array.length-1;i>=0;i--) {
            if (array[i] != 13 && array[i] != 10 && array[i] != 9 && array[i] != 32) {
                stop = i;
                break;
            }
        }
        if (stop == -1)
            return new byte [0];
        int length = stop - start + 1;
        if (length == 0)
            return new byte [0];
        if (length != array.length)
            out = byteArraySubStr(array, start, length);
        else
            out = array;
        return out;
    }

    /**
     * Works in two passes: the first counts the sections to size the result, and the second fills
     * it. Both passes must track quotes the same way or the counts will not match. Empty input
     * gives one empty section, as an empty line does. max_sects 0 means no limit; otherwise
     * splitting stops after max_sects-1 delimiters and the rest becomes the last section. A
     * trailing delimiter adds no empty section, so "a,b," gives 2 sections.
     */
    private byte[][] byteArrayExplode(byte delimiter, byte[] array, byte quote_char, int max_sects) {
        Boolean on_quote = false;
        byte[][] out = null;
        int beginlast=0, cnt=0, counter_sect=0;

        if (array == null || array.length == 0)
            return new byte[][] { new byte[0] };

        for(int i=0;i<array.length;i++) {
            if (quote_char != 0 && array[i] == quote_char) {
                // A doubled quote is an escaped quote and must not toggle the quoted state.
                if (i < array.length - 1 && array[i+1] == quote_char) {
                    i++;
                    continue;
                }
                if (on_quote)
                    on_quote = false;
                else
                    on_quote = true;
            }
            if (array[i] == delimiter && on_quote == false) {
                counter_sect++;
                beginlast = i+1;
                if (max_sects != 0 && counter_sect == (max_sects-1)) {
                    break;
                }
            }
        }
        if (beginlast < array.length)
            counter_sect++;

        out = new byte[counter_sect][];
        beginlast = 0;
        on_quote = false;
        for(int i=0;i<array.length;i++) {
            if (quote_char != 0 && array[i] == quote_char) {
                if (i < array.length - 1 && array[i+1] == quote_char) {
                    i++;
                    continue;
                }
                if (on_quote)
                    on_quote = false;
                else
                    on_quote = true;
            }
            if (array[i] == delimiter && on_quote == false) {
                out[cnt++] = byteArraySubStr(array, beginlast, i - beginlast);
                beginlast = i+1;
                if (max_sects != 0 && cnt == (max_sects-1)) {
                    break;
                }
            }
        }
        if (beginlast < array.length)
            out[cnt++] = byteArraySubStr(array, beginlast, array.length - beginlast);
        return out;
    }

    private void parseCsv(byte [] data, byte delimiter, byte enclosure) {
        // Lines are split with the same quote rules as fields, so a quoted field may contain line
        // feeds.
        byte [][] lines = byteArrayExplode((byte)'\n', data, enclosure, 0);
        mCsv = new String[lines.length][];
        for(int i=0;i<lines.length;i++) {
            byte [][] sects = byteArrayExplode(delimiter, lines[i], enclosure, 0);
            mCsv[i] = new String[sects.length];
            for(int j=0;j<sects.length;j++)
                mCsv[i][j] = removeDupQuotes(byteArrayTrim(sects[j]));
        }
    }

    /**
     * An empty string counts as CSV.
     */
    static public boolean isCsv(String data) {
        //  Not CSV if a '=' comes before the first ',' or line end...
        boolean result = true;
        byte [] bdata = data.getBytes();
        for (int i=0;i<bdata.length;i++) {
            if (bdata[i] == '\r' || bdata[i] == '\n' || bdata[i] == ',')
                break;
            if (bdata[i] == '=') {
                result = false;
                break;
            }
        }
        return result;
    }

    public int numColumns() { return mCsv[0].length; }
    /**
     * Excludes the header row.
     */
    public int numRows() { return mCsv.length - 1; }
    public String getHeader(int col) { return col >= mCsv[0].length ? null : mCsv[0][col]; }

    /**
     * The column is matched against the headers ignoring case. Returns null when the row is out of
     * range, no header matches or the row is too short to hold that column.
     */
    public String getCell(int row, String col) {
        String result = null;
        if (row+1 < mCsv.length) {
            for (int i = 0; i < mCsv[0].length; i++) {
                if (col.equalsIgnoreCase(mCsv[0][i]))
                    return i < mCsv[row+1].length ? mCsv[row+1][i] : null;

            }
        }
        return result;
    }

    public String getCell(int row, int col) {
        String result = null;
        if (row+1 < mCsv.length && col < mCsv[0].length && col < mCsv[row+1].length)
            return mCsv[row+1][col];
        return result;
    }
}
