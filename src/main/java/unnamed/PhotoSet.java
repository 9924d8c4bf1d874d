package unnamed;

import javax.microedition.lcdui.Image;

/* class PhotoSet: a set of stickers or frames */
public class PhotoSet
{
	// thumbnail shown in the set picker
	public Image image;
	// 2 for a set built into the jar
	public int state;
	// 1 for stickers (.cpf), 2 for frames (.bpf)
	public int kind;
	// file name without extension
	public String name;
	// number of items in the set
	public int count;
}
