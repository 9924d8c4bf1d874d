package unnamed;

import com.altabex.fotofunpack.FotoFunPackMidlet;

import java.util.TimerTask;

/* class RefreshTask */
public class RefreshTask extends TimerTask
{
	// a reference to our midlet
	public FotoFunPackMidlet midlet;
	
	/*
	Constructor
		FotoFunPackMidlet midlet		Pass a reference to our midlet
	*/
	public RefreshTask(FotoFunPackMidlet midlet)
	{
		this.midlet = midlet; 
	}
	
	// run() is the method executed by the TimerTask
	public final void run()
	{
		try { Thread.sleep(25); }
		catch (Exception e) { }
		midlet.tick();
	}
}
