/*
 * Pins the parsing rules shared by csv.CsvParser and com.selnebex.csv.CsvParser, running the same
 * input through both where their APIs allow. csv.CsvParser is read with getRecordCount and
 * getValue by header name. The other is read with numRows, numColumns, getHeader and getCell by
 * name or index, and also offers the static isCsv. Covered are quoting, CRLF line ends, trailing
 * delimiters, headers matched regardless of case, empty lines and fields, and out-of-range reads
 * that return null.
 */
package csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules both CSV parsers rest on: csv.CsvParser and the older com.selnebex.csv.CsvParser. */
public class CsvParsersTest {

    /**
     * Row 0 holds a quoted comma and doubled quotes, and row 1 a quoted line feed. The text spans
     * four lines but holds only two records.
     */
    private static final String QUOTED = "name,note\n"
            + "\"Reader, front\",\"says \"\"hi\"\"\"\n"
            + "\"two\nlines\",plain\n";

    @Test
    public void quotesKeepCommasDoubledQuotesAndLineFeeds() {
        CsvParser parser = new CsvParser(QUOTED);
        assertEquals(2, parser.getRecordCount());
        assertEquals("Reader, front", parser.getValue(0, "name"));
        assertEquals("says \"hi\"", parser.getValue(0, "note"));
        assertEquals("two\nlines", parser.getValue(1, "name"));

        com.selnebex.csv.CsvParser older = new com.selnebex.csv.CsvParser(QUOTED);
        assertEquals(2, older.numRows());
        assertEquals("Reader, front", older.getCell(0, "name"));
        assertEquals("says \"hi\"", older.getCell(0, "note"));
        assertEquals("two\nlines", older.getCell(1, "name"));
    }

    @Test
    public void crlfLinesAndATrailingDelimiter() {
        // The last record ends with a delimiter and no line break; its empty uid reads as null,
        // not as an empty string.
        String text = "name,mac,uid\r\nFront,AA:BB,7\r\nBack,CC:DD,";
        CsvParser parser = new CsvParser(text);
        assertEquals(2, parser.getRecordCount());
        assertEquals("7", parser.getValue(0, "uid"));
        assertEquals("CC:DD", parser.getValue(1, "mac"));
        assertNull(parser.getValue(1, "uid"));

        com.selnebex.csv.CsvParser older = new com.selnebex.csv.CsvParser("name,mac,\nBack,CC:DD\r\n");
        // The trailing comma in the header does not make a third column, so numColumns is 2.
        assertEquals(2, older.numColumns());
        assertEquals("mac", older.getHeader(1));
        assertEquals("CC:DD", older.getCell(0, "mac"));
    }

    @Test
    public void headersMatchIgnoringCaseAndMissingCellsAreNull() {
        String text = "DeviceType,Model\nBTR100,Pocket\n";
        CsvParser parser = new CsvParser(text);
        assertEquals("Pocket", parser.getValue(0, "model"));
        assertNull(parser.getValue(1, "model"));
        assertNull(parser.getValue(0, "connectivity"));

        com.selnebex.csv.CsvParser older = new com.selnebex.csv.CsvParser(text);
        // Header names match regardless of case.
        assertEquals("BTR100", older.getCell(0, "DEVICETYPE"));
        assertNull(older.getCell(1, "model"));
        assertNull(older.getCell(0, "connectivity"));
        // A header index past the last column gives null.
        assertNull(older.getHeader(2));
    }

    @Test
    public void olderParserTellsCsvFromKeyValuesAndReadsByIndex() {
        // Text counts as CSV unless it reads as key=value pairs: "a,b=c" is still CSV, while
        // "code=AUTH,verbiage=ok" is not.
        assertTrue(com.selnebex.csv.CsvParser.isCsv("code,verbiage\nAUTH,ok"));
        assertTrue(com.selnebex.csv.CsvParser.isCsv("a,b=c"));
        assertFalse(com.selnebex.csv.CsvParser.isCsv("code=AUTH,verbiage=ok"));

        com.selnebex.csv.CsvParser older = new com.selnebex.csv.CsvParser("a,b\n1,2\n");
        assertEquals("2", older.getCell(0, 1));
        // A column index past the row's width and a row index past the count both give null.
        assertNull(older.getCell(0, 2));
        assertNull(older.getCell(1, 0));
    }

    @Test
    public void emptyInputAndEmptyLinesParse() {
        String text = "name,note\n\nFront,x\n";
        CsvParser parser = new CsvParser(text);
        // The blank line counts as a record whose name is "", so there are two records; empty
        // input gives zero.
        assertEquals(2, parser.getRecordCount());
        assertEquals("", parser.getValue(0, "name"));
        assertEquals("x", parser.getValue(1, "note"));
        assertEquals(0, new CsvParser("").getRecordCount());

        com.selnebex.csv.CsvParser older = new com.selnebex.csv.CsvParser(text);
        assertEquals(2, older.numRows());
        assertEquals("x", older.getCell(1, "note"));
        assertEquals(0, new com.selnebex.csv.CsvParser("").numRows());
    }

    @Test
    public void emptyQuotedFieldsAndShortRows() {
        // Row 0 has an empty quoted name, and four quotes decode to one quote character. Row 1 has
        // an empty quoted note and an unquoted empty uid at the end.
        String text = "name,note,uid\n\"\",\"\"\"\"\nBack,\"\",\n";
        CsvParser parser = new CsvParser(text);
        assertEquals("", parser.getValue(0, "name"));
        assertEquals("\"", parser.getValue(0, "note"));
        assertEquals("", parser.getValue(1, "note"));

        com.selnebex.csv.CsvParser older = new com.selnebex.csv.CsvParser(text);
        assertEquals("", older.getCell(0, "name"));
        assertEquals("\"", older.getCell(0, "note"));
        assertEquals("", older.getCell(1, 1));
        // The trailing unquoted empty uid reads as null by name and by index, unlike the quoted
        // empty note.
        assertNull(older.getCell(1, "uid"));
        assertNull(older.getCell(1, 2));
    }
}
