/*
 * load and save read and write one byte layout in the same order: the progress bytes, then for
 * each of five places an int score, a one-byte name length and the name bytes. Record 1 is the
 * only record used; save adds it the first time and overwrites it afterwards. addHighScore changes
 * only the arrays in memory, so a save must follow for it to last.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The saved game: progress (index 2 is the highest level reached) and the five best scores,
 * highest first, with their names as encodeText makes them. All of it is one record of the
 * record store "save".
 */
public final class SaveData
{
	public byte[] progress = new byte[3];

	public int[] scores = new int[5];

	public byte[][] names = new byte[5][0];

	/**
	 * Keeps what it holds when nothing is saved yet or the record can't be read.
	 */
	public final void load()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("save", true);

			if (store.getNumRecords() > 0)
			{
				DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

				dataStream.readFully(progress);

				for (int i = 0; i < 5; i++)
				{
					scores[i] = dataStream.readInt();
					// Each name is replaced by a fresh array of the stored length.
					names[i] = new byte[dataStream.readByte()];
					dataStream.readFully(names[i]);
				}
			}

			store.closeRecordStore();
		}

		catch (Exception e)
		{
			System.out.println("Load " + e);
		}
	}

	public final void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(bytes);

			dataStream.write(progress);

			for (int i = 0; i < 5; i++)
			{
				dataStream.writeInt(scores[i]);
				dataStream.writeByte(names[i].length);
				dataStream.write(names[i]);
			}

			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("save", true);

			if (store.getNumRecords() > 0)
			{
				store.setRecord(1, record, 0, record.length);
			}

			else
			{
				store.addRecord(record, 0, record.length);
			}

			store.closeRecordStore();
		}

		catch (Exception e)
		{
			System.out.println("Save " + e);
		}
	}

	/**
	 * Puts the score in its place among the five, above those it equals or beats, as the
	 * level-end screen's test (at least the fifth) lets it in, and drops the lowest.
	 */
	public final void addHighScore(int score, byte[] name)
	{
		int place = 0;

		// Example: with scores 50, 40, 40, 20, 10, a score of 40 stops at place 1, ahead of both
		// 40s; a score of 5 gives place 5 and nothing changes.
		while ((place < 5) && (scores[place] > score))
		{
			place++;
		}

		// Shifts the entries below place down one, overwriting the fifth; with place 5 the loop
		// does not run.
		for (int i = 4; i > place; i--)
		{
			scores[i] = scores[i - 1];
			names[i] = names[i - 1];
		}

		if (place < 5)
		{
			scores[place] = score;
			names[place] = name;
		}
	}
}
