/*
 * A final ByteArrayInputStream whose only addition is a constructor taking the byte array to read.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public final class ByteArrayReader extends ByteArrayInputStream
{
	public ByteArrayReader(byte data[])
	{
		super(data);
	}
}
