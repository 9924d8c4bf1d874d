package unnamed;

import com.altabex.fotofunpack.FotoFunPackMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/* class SetEditor: the items of a sticker or frame set */
public class SetEditor
{
	// grid of the item thumbnails
	public ThumbnailGrid grid;
	// item pictures
	public Image[] images;
	// four numbers per item
	public int[][] values;

	/*
	Reads the items of a set
		PhotoSet set			The set to read
		FotoFunPackMidlet midlet	Midlet notified by the grid
		Font font			Font of the grid title
	*/
	public SetEditor(PhotoSet set, FotoFunPackMidlet midlet, Font font) throws Exception
	{
		// Each item in the set file is read in this order: a thumbnail, the full picture, then
		// four ints. The loops below must keep that order.
		DataInputStream data = new DataInputStream(open(set, extension(set.kind)));
		Image[] thumbnails = new Image[set.count];
		images = new Image[set.count];
		values = new int[set.count][4];
		try
		{
			// A set count larger than the file holds makes a read throw, and the constructor then
			// fails.
			for (int i = 0; i < set.count; i++)
			{
				thumbnails[i] = FotoFunPackMidlet.readThumbnail(data);
				images[i] = FotoFunPackMidlet.readImage(data, true);
				for (int j = 0; j < 4; j++)
					values[i][j] = FotoFunPackMidlet.readIntSafe(data);
			}
		}
		finally
		{
			// The stream is closed even when a read throws, and the exception still reaches the
			// caller.
			data.close();
		}
		grid = new ThumbnailGrid(thumbnails, 171, 177, midlet.strings[49], font);
		grid.setMidlet(midlet);
	}

	// picture of the selected item
	public final Image getSelectedImage()
	{
		return images[grid.getSelectedIndex()];
	}

	// number 0 to 3 of the selected item
	public final int getValue(int index)
	{
		return values[grid.getSelectedIndex()][index];
	}

	/*
	Lists the sets of a kind: the ones built into the jar, then the
	ones downloaded to /a/
		int builtIn		How many built-in sets of the kind the jar may hold
		int kind		1 for stickers, 2 for frames
	*/
	public static PhotoSet[] load(int builtIn, int kind)
	{
		String extension = extension(kind);
		Vector sets = new Vector();
		for (int i = 0; i < builtIn; i++)
		{
			PhotoSet set = new PhotoSet();
			// Built-in sets are named after the extension without its dot plus the number. For
			// example, kind 1 and i 0 give "cpf0", read from "/cpf0.ind" and "/cpf0.cpf".
			set.name = extension.substring(1) + i;
			set.kind = kind;
			set.state = 2;
			// A number with no readable index in the jar is skipped, so builtIn is only an upper
			// bound.
			if (readIndex(set))
				sets.addElement(set);
		}
		try
		{
			String[] files = MediaUtil.listFiles("/a/");
			for (int i = 0; i < files.length; i++)
			{
				if (!files[i].endsWith(".ind"))
					continue;
				PhotoSet set = new PhotoSet();
				// This drops the four characters of ".ind", so "mine.ind" gives "mine".
				set.name = files[i].substring(0, files[i].length() - 4);
				set.kind = kind;
				// A downloaded set is listed only when a data file of this kind sits beside its
				// index. A frame set's index is skipped when listing stickers. state stays 0, so
				// open reads it from /a/.
				for (int j = 0; j < files.length; j++)
				{
					if (files[j].equals(set.name + extension) && readIndex(set))
						sets.addElement(set);
				}
			}
		}
		catch (Exception e) { }
		PhotoSet[] result = new PhotoSet[sets.size()];
		sets.copyInto(result);
		return result;
	}

	// reads the thumbnail and item count of a set; false if it can't be read
	private static boolean readIndex(PhotoSet set)
	{
		DataInputStream data = null;
		try
		{
			data = new DataInputStream(open(set, ".ind"));
			set.image = FotoFunPackMidlet.readThumbnail(data);
			set.count = FotoFunPackMidlet.readIntSafe(data);
			data.close();
			return true;
		}
		catch (Exception e)
		{
			try { if (data != null) data.close(); } catch (Exception closing) { }
			return false;
		}
	}

	// opens a file of a set, from the jar or from /a/
	private static InputStream open(PhotoSet set, String extension) throws Exception
	{
		// State 2 reads from the jar; every other state reads from /a/.
		if (set.state == 2)
			return SetEditor.class.getResourceAsStream("/" + set.name + extension);
		return new ByteArrayInputStream(MediaUtil.readFileBytes("/a/" + set.name + extension));
	}

	private static String extension(int kind)
	{
		return kind == 1 ? ".cpf" : ".bpf";
	}
}
