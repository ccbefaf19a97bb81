package gardeno;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MailCanvas;

public class Main extends MIDlet {
  public static Main instance;
  public static MailCanvas mailScreen;
	public static Display display;

  public Main() {
    display = Display.getDisplay(this);
    instance = this;
    mailScreen = new MailCanvas();
  }

  public void startApp() {
    Display.getDisplay(this).setCurrent(mailScreen);
  }

  public void pauseApp() {}
  
  public void destroyApp(boolean unconditional) {}

  public static void quitApp() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }
}
