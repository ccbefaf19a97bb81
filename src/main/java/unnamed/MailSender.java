package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class MailSender implements Runnable {
	private HttpConnection connection_ = null;
	private static boolean readOnce = false;
	public static int state;
	private Thread worker_ = null;

	public static String account;
  public static String secret;
  public static String destination;
  public static String header;
  public static String content;
  public static String versionKey;
  public static String installId;

  public static String table = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмноп" +
	            "рстуфхцчшщъыьэюя";

	public final boolean isRunning() {
		if ((worker_ != null) && worker_.isAlive()) return true;
		return false;
	}

	public final boolean launch() {
		if (isRunning()) return false;
		worker_ = new Thread(this);
		worker_.start();
		return true;
	}

  public final void run() {
    InputStream inputStream_ = null;
    OutputStream outputStream_ = null;
    try {
      connection_ = (HttpConnection)Connector.open(
        "http://www.mail.example:80/servlet/sample.Mail");
      connection_.setRequestMethod(HttpConnection.POST);
      connection_.setRequestProperty
        ("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
      connection_.setRequestProperty
        ("Content-Type", "application/octet-stream");
      connection_.setRequestProperty("Connection", "close");
      ByteArrayOutputStream outputByteArray_ = new ByteArrayOutputStream();
      DataOutputStream outputData_ = new DataOutputStream(outputByteArray_);
      outputData_.writeUTF(account);
      outputData_.writeUTF(secret);
      outputData_.writeUTF(destination);
      outputData_.writeUTF(header);
      outputData_.writeUTF(content);
      outputData_.writeUTF(versionKey);
      outputData_.writeUTF(installId);
      outputData_.close();
      outputByteArray_.close();
      connection_.setRequestProperty("Content-Length", Integer.toString(
        outputByteArray_.size()));
      outputStream_ = connection_.openOutputStream();
      outputStream_.write(outputByteArray_.toByteArray());
      int responseCode_;
      if ((responseCode_ = connection_.getResponseCode()) == HttpConnection.HTTP_OK) {
		    inputStream_ = connection_.openInputStream();
        int responseContentLength_;
        if ((responseContentLength_ = (int)connection_.getLength()) > 0) {
          byte[] responseData = new byte[responseContentLength_];
          if (readFully(inputStream_,
                        responseData, responseContentLength_) ==
             responseContentLength_) {
            String s = decode(new String(responseData));
            MailCanvas.pendingContent = "";
            state = 1;
            if (s.equals("###@@@")) {
              state = 333;
              return;
            } else if (s.length() < 5) {
            	MailCanvas.pendingContent = s;
              state = 23;
              return;
            }
            if (s.equals("#!!send#")) {
              state = 18;
            }
            if (s.substring(0, 3).equals("#!#")) {
              MailCanvas.pendingContent = s.substring(3);
              state = 7;
            }
            if (s.substring(0, 3).equals("#c#")) {
              MailCanvas.pendingContent = s.substring(3);
              state = 9;
              if (s.length() < 7)
                state = 23;
            }
            if (s.substring(0, 5).equals("#!#0|")) {
              state = 6;
            }
            if (state == 1) {
              MailCanvas.pendingContent = s;
              state = 23;
            }
          }
          else {
            state = 2;
            MailCanvas.pendingContent = "err.code:" + responseCode_;
          }
        }
        else {
          MailCanvas.pendingContent = "Err:" + responseCode_;
          state = 2;
        }
      }
      else {
        byte discard[] = new byte[250];
        readFully(inputStream_ = connection_.openInputStream(), discard, 250);
        MailCanvas.pendingContent = "Lost conn.";
        state = 2;
      }
    }
    catch (IOException err) {
      MailCanvas.pendingContent = err.toString();
      state = 2;
      return;
    }
    finally {
      try {
        if (inputStream_ != null) inputStream_.close();
        if (outputStream_ != null) outputStream_.close();
        if (connection_ != null) connection_.close();
      }
      catch (IOException e) {}
    }
  }

  public static final int readFully(InputStream is, byte[] dest, int max) {
    int len;
    int count = 0;
    try {
      if (readOnce) {
      	count += is.read(dest, 0, max);
      } else {
        while ((len = is.read(dest, count, max - count)) != -1 && count < max) {
          count += len;
        }
      }
    }
    catch (IOException err) {
    	return count;
    }
    return count;
  }

  public static final String decode(String s) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      sb.append(decodeChar(s.charAt(i)));
    }
    return sb.toString();
  }

  // Maps Windows-1251 Cyrillic codes (0xC0-0xFF) to Unicode letters.
  public static final char decodeChar(char ch) {
    if (ch >= 192 && ch <= 255) {
      return table.charAt(ch - 192);
    }
    return ch;
  }
}
