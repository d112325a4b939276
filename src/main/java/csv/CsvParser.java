package csv;

import java.io.ByteArrayOutputStream;

// This is a basic comma-separated value parser. Fields may be quoted, so that
// they can contain commas; a doubled quote inside a field stands for one quote.
public class CsvParser {

	/**
	 * Row 0 holds the header names and records start at row 1; rows may differ in length.
	 */
	String[][]cells;
	
	public CsvParser(String CSV) {
		byte[]raw = CSV.getBytes();
		parse(raw, (byte)',', (byte)'\"');		
	}
	
	
	private int indexOf(byte[]array, byte search) {
		for(int i = 0; i < array.length; i++) {
			if(array[i] == search)
				return i;
		}
		return -1;
	}
	
	
	private String decode(byte[]bytes) {
		try {
			return new String(bytes, "UTF8");
		}
		catch(Exception e) {
			return null;
		}
	}
	
	
	/**
	 * Rows are split on newlines with quotes honoured, so a quoted field may span lines; a
	 * trailing carriage return is stripped later by trim.
	 */
	private void parse(byte[]raw, byte delimiter, byte quote) {
		byte[][] rows = split((byte)'\n', raw, quote, 0);
		byte[][] row_cells;

		cells = new String[rows.length][];

		for(int i = 0; i < rows.length; i++) {
			row_cells = split(delimiter, rows[i], quote, 0);
			cells[i] = new String[row_cells.length];
			for(int j = 0; j < row_cells.length; j++) {
				cells[i][j] = unquote(trim(row_cells[j]));
			}
		}
	}


	private byte[] copyRange(byte[] source, int offset, int length) {
		byte[] result;

		if((null == source) || source.length < length)
			return null;

		result = new byte[length];

		System.arraycopy(source, offset, result, 0, length);

		return result;
	}
	
	
	//Splits source on delimiters outside of quotes.  A limit of 0 means no limit.
	private byte[][] split(byte delimiter, byte[] source, byte quote, int limit) {
		// Two passes: the first counts tokens to size the result and the second copies them, so
		// both loops must apply the same quote rules.
		byte[][] result;
		int start = 0, write = 0, tokens = 0;
		Boolean quoting = false;

		// Empty input gives one empty token, so an empty line is a record with one empty field.
		if(null == source || source.length == 0)
			return new byte[][] { new byte[0] };

		for(int i = 0; i < source.length; i++) {
			if(quote != 0 && source[i] == quote) {
				// A doubled quote is skipped as a pair, so it never toggles quoting.
				if(i + 1 < source.length && source[i + 1] == quote) {
					//Escaped quote
					i++;
					continue;
				}
				else if(quoting) 
					quoting = false;
				else
					quoting = true;
			}
			if(source[i] == delimiter && !quoting) {
				tokens++;
				start = i + 1;
				if(limit != 0 && tokens == limit - 1)
					break;
			}
		}

		// A trailing delimiter adds no empty last token: "a,b," gives two entries, while "a,,b"
		// gives three with an empty middle one.
		if(start < source.length)
			tokens++;

		result = new byte[tokens][];
		quoting = false;
		start = 0; write = 0; tokens = 0;

		for(int i = 0; i < source.length; i++) {
			if(quote != 0 && source[i] == quote) {
				if(i + 1 < source.length && source[i + 1] == quote) {
					//Escaped quote
					i++;
					continue;
				}
				else if(quoting) 
					quoting = false;
				else
					quoting = true;
			}
			if(source[i] == delimiter && !quoting) {
				tokens++;
				result[write] = copyRange(source, start, i - start);
				start = i + 1;
				write++;
				if(limit != 0 && tokens == limit - 1)
					break;
			}
		}

		//Last token
		if(start < source.length)
			result[write] = copyRange(source, start, source.length - start);

		return result;
	}
	
	
	/**
	 * Returns the same array when there is nothing to strip; null or all-whitespace input gives an
	 * empty array.
	 */
	private byte[] trim(byte[]raw) {

		if(raw == null || raw.length == 0)
			return new byte[0];

		int begin = 0;
		int end = raw.length - 1;

		//Skip leading whitespace
		while(begin < raw.length && (raw[begin] == '\r' || raw[begin] == '\n' || raw[begin] == '\t' || raw[begin] == ' '))
			begin++;

		if(begin == raw.length)
			return new byte[0];

		//Skip trailing whitespace
		while(end >= 0 && (raw[end] == '\r' || raw[end] == '\n' || raw[end] == '\t' || raw[end] == ' '))
			end--;

		if(end == -1)
			return new byte[0];

		int trim_count = end - begin + 1;

		if(trim_count == 0)
			return new byte[0];
		else if(trim_count == raw.length)
			return raw;

		return copyRange(raw, begin, trim_count);
	}	
	

	
	/**
	 * Every lone quote is dropped, not only the outer pair, and each doubled quote becomes one,
	 * e.g. "say ""hi""" (with its outer quotes) becomes say "hi". A quote at the start opens the
	 * field, so "" is empty.
	 */
	private String unquote(byte[]raw) {
		ByteArrayOutputStream baos;

		if(indexOf(raw, (byte)'\"') == -1)
			return decode(raw);
		
		baos = new ByteArrayOutputStream();

		for(int i = 0; i < raw.length; i++) {   
			if(raw[i] == '\"' && i > 0 && i < raw.length - 1 && raw[i + 1] == '\"') {
				//Escaped quote
				baos.write('\"');
				i++;
				continue;
			}
			if(raw[i] != '\"')
				baos.write(raw[i]);
		}

		return decode(baos.toByteArray());
	}
	
	
	/**
	 * The header row is not counted.
	 */
	public int getRecordCount() {
		return cells.length - 1;
	}
	
	
	/**
	 * The record index is zero-based past the header, and the column name is matched ignoring
	 * case, with the first match winning; null if the record or column is not found.
	 */
	public String getValue(int record, String column) {
		int base = record + 1;
		if(base >= cells.length)
			return null;
		for(int c = 0; c < cells[0].length; c++) {
			if(column.equalsIgnoreCase(cells[0][c]))
				return c < cells[base].length ? cells[base][c] : null;
		}
		return null;
	}
	
}
