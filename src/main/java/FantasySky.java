import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class FantasySky extends MIDlet {
	public static final long appKey = 23701641;
	public static FantasySky instance;
	public static GameCanvas engine;

	static Hashtable configHashTable;
	static boolean isStartInstanceRunning;

	

    /**
     * The end ad uses its own "_end" keys and a fresh table, after the engine has been shut down.
     */
    public final void destroyApp(boolean flag) {
        engine.exit();
        configHashTable = new Hashtable();
        configHashTable.put("showAt", "both");
        configHashTable.put("appId_end", "YOUR_APP_ID");
        configHashTable.put("categoryId", "23");
        configHashTable.put("viewMandatory_end", "true");
        new VservManager(this, configHashTable).showAtEnd();
    }
	
	public final void pauseApp() {
		engine.requestMenu();
	}
	
	public final void startMainApp() {
        engine.resume();
	}
	

    /**
     * Must run before any lifecycle method that uses engine, which is null until then.
     */
    public void constructorMainApp() {
        instance = this;
        engine = new GameCanvas();
    }

    protected void startApp()
    {
      // startApp runs again after every resume, so the ad settings are built only on the first
      // call; later calls go to startMainApp.
      if (isStartInstanceRunning)
        startMainApp();
      else
      {
        isStartInstanceRunning = true;

        //Create the config hashtable
        configHashTable = new Hashtable();

        //Put the parameters in the hashtable
        //"appId" is the app key of this app from Vserv.mobi
        //"categoryId" is the category of this app from Vserv.mobi
        configHashTable.put("showAt", "both");
        configHashTable.put("appId_start", "YOUR_APP_ID");
        configHashTable.put("categoryId", "23");
        configHashTable.put("viewMandatory_start", "true");

        //Create an instance of VservManager and show the ad with MIDlet and hashtable
        //passed as parameter
        new VservManager(this, configHashTable).showAtStart();
      }
    }
}
