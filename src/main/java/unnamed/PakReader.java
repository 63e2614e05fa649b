/*
 * Reads length-prefixed entries in order from a resource. open must come first; readEntry and skip
 * then advance the same stream, and close releases it. Errors are printed, not thrown: readEntry
 * then returns an empty array, and skip stops where it failed.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Reads a pak: its entries one after another, each an int length and then that many bytes. The
 * path is relative to this package, as the game's other resources are.
 */
public final class PakReader
{
	private DataInputStream dataStream = null;

	/**
	 * version names the pak's layout; there is one, so it selects nothing yet.
	 */
	public final void open(String path, byte version)
	{
		dataStream = new DataInputStream(getClass().getResourceAsStream(path));
	}

	public final byte[] readEntry()
	{
		try
		{
			// The length is a big-endian int, as DataInputStream reads it.
			byte[] entry = new byte[dataStream.readInt()];

			dataStream.readFully(entry);
			return entry;
		}

		catch (Exception e)
		{
			System.out.println("Pak " + e);
		}

		return new byte[0];
	}

	/**
	 * Passes over count entries without keeping them, so the next readEntry returns the one
	 * after them.
	 */
	public final void skip(int count)
	{
		try
		{
			for (int i = 0; i < count; i++)
			{
				dataStream.skipBytes(dataStream.readInt());
			}
		}

		catch (Exception e)
		{
			System.out.println("Pak " + e);
		}
	}

	public final void close()
	{
		try
		{
			dataStream.close();
		}

		catch (Exception e)
		{
		}

		// Cleared even if close failed, so a later read without open fails inside the try and is
		// printed.
		dataStream = null;
	}
}
