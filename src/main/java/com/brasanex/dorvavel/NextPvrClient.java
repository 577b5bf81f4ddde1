/*
 * Client for a NextPVR server over HTTP. It finds a server from a stored preference, a manual
 * address string or a UDP broadcast reply, then logs in with a salted MD5 exchange. After login it
 * builds the URL prefixes that the UI uses for screens, keys, clicks, media and streams. Most
 * state is static and shared: the single instance, base URL, session id and URL prefixes, so
 * GetInstance(Context) must run before GetInstance(). Setup runs in this order: choose a server,
 * set the base URL and PIN, call Login, then call SetUrls. The activity polling methods parse JSON
 * replies and end the process when the server sends an "exit" action.
 */
package com.brasanex.dorvavel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NextPvrClient {

    private static final String TAG = NextPvrClient.class.getSimpleName(); 
    /**
     * Read once in GetInstance(Context) and sent as the client parameter with session, setting and
     * URL requests.
     */
    private static String mAndroidID;
	private static String baseURL = null;
	/**
	 * First install time in seconds, used for the seven-day trial window in IsDonatorOrTrial; it
	 * stays 0 if the package lookup fails.
	 */
	public static long installed;
	/**
	 * The "&client=...&sid=..." suffix built in SetUrls; it is null until SetUrls has run, so the
	 * recording and stream URLs need a completed login.
	 */
	private String clientSdl;
	/**
	 * Stored only by the first GetInstance(Context) call and used for preferences and bitmap
	 * resources.
	 */
	private static Context context;

	/**
	 * Session id from session.initiate, also persisted under the "sid" preference; null means no
	 * session, and GetSid then adds nothing to URLs.
	 */
	public static String sid = null;

	/**
	 * Only the first call stores the context, reads the id and install time, and builds the
	 * instance; later calls ignore passedContext. Because the constructor runs discovery and
	 * login, this first call blocks on the network.
	 */
	public static NextPvrClient GetInstance(Context passedContext) {
		if (single_instance == null) {
			context = passedContext;
			mAndroidID = Settings.Secure.getString(passedContext.getContentResolver(),
            Settings.Secure.ANDROID_ID);

			try {
				// firstInstallTime is in milliseconds; dividing by 1000 matches the seconds used
				// in IsDonatorOrTrial.
				installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			single_instance = new NextPvrClient();
		}

		return single_instance;
	}

	/**
	 * Throws until the Context overload has created the instance.
	 */
	public static NextPvrClient GetInstance() {
		if (single_instance == null)
			throw new RuntimeException("Client not instantiated");
		Log.d("dorvavel-tag", "Client id " + mAndroidID);
		return single_instance;
	}
	
	private static NextPvrClient single_instance = null;

	/**
	 * Overwritten by NetworkDevices with the last interface broadcast address found; Discover
	 * reads the "discovery" preference instead of this field.
	 */
	String ipVal = "255.255.255.255";
	/**
	 * Set true once a stored session is confirmed or a new login succeeds; Logout resets it after
	 * a server logout.
	 */
	protected Boolean valid = false;

    /**
     * Only one of pin and md5pin drives Login: SetPin sets pin and clears md5pin, while a "hash"
     * from discovery or preferences sets md5pin, which then takes precedence.
     */
    private String pin = null;
	private String md5pin="4A7D1ED414474E4033AC29CCB8653D9B";
	/**
	 * mediaBase, keyBase, renderingUrl, screenBase, activityUrl and clickUrl are all built in
	 * SetUrls and stay null until a login succeeds.
	 */
	private static String mediaBase = null;
	private static String keyBase = null;
	private static String renderingUrl = null;
	private String screenBase = null;
	private static String activityUrl;
	private static String clickUrl;
	private String address = null;
	/**
	 * One JSON object per discovery reply, holding protocol, address, port and hash, plus optional
	 * pin, version and priority.
	 */
	public JSONArray broadcasts;
	
	/**
	 * Server version from setting.list "nextPVRVersion", compared as an integer such as 50203; it
	 * stays 0 if the server does not report it, which turns off the background and JSON activity
	 * options.
	 */
	public int version = 0;
	
	public BitmapDrawable background = null;
	
	public boolean shortcuts = true;
	
	public boolean longSkip = false;
	
	public boolean fastScroll;
	
    SharedPreferences prefs;
    private boolean donator;
    
	/**
	 * Maps channelId to a stream URL for Internet Radio channels; it is filled once after a valid
	 * login.
	 */
	Map<Integer, String> liveStreams = null;

	/**
	 * Setup order matters: a stored or manual server skips discovery; otherwise the broadcast
	 * address is scanned, servers are discovered and the highest-priority reply is chosen before
	 * Login and SetUrls.
	 */
	NextPvrClient() {
		Log.d("dorvavel-tag", "Installed " + Long.toString(installed));
		Log.d("dorvavel-tag", "Client ID " + mAndroidID);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(NextPvrClient.context);
        
		sid = null;

		if (!SetPreference()) {
			NetworkDevices();

			if (!Discover())
				return;

			if (broadcasts.length() > 0) {
				try {
					// max starts at -1, so any priority of 0 or more wins; entry stays 0 when no
					// reply has a priority. Example: priorities 2, 5, 5 give entry 1, because the
					// strict > keeps the first maximum.
					int max = -1;
					int entry = 0;
					JSONObject broadcast;
					
					for (int i = 0; i < broadcasts.length(); ++i) {
						broadcast = broadcasts.getJSONObject(i);

						if (broadcast.has("priority")) {
							int priority = broadcast.getInt("priority");
							if (priority > max) {
								max = priority;
								entry=i; 
							}
						}
					}
					
					broadcast = broadcasts.getJSONObject(entry);

					CreateBaseUrl(broadcast.getString("protocol"), broadcast.getString("address"),
							broadcast.getString("port"));

					// Every reply stored by Discover has a "hash", so md5pin comes from the reply
					// here.
					if (broadcast.has("hash")) {
                        md5pin = broadcast.getString("hash");
                    }
					else
					    SetPin(broadcast.getString("pin"));
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		// Login runs even if discovery or parsing failed; the URLs are built only when Login
		// succeeds.
		if (Login())
			SetUrls();
	}

	void readClientStore() {
	}
	
	
	boolean SetPreference()
	{
		JSONObject broadcast = null;
		try {
		    if (prefs.contains("broadcast"))
    			broadcast = new JSONObject(prefs.getString("broadcast", null));
		    else if (!prefs.getString("manual", "http://127.0.0.1:8866*0000").equals("http://127.0.0.1:8866*0000"))
		        broadcast = ManualFormat(prefs.getString("manual", null));
				
			if (broadcast != null) {
			    CreateBaseUrl(broadcast.getString("protocol"), broadcast.getString("address"),
			            broadcast.getString("port"));

			    if (broadcast.has("hash")) {
                    md5pin = broadcast.getString("hash");
                }
                else
                    SetPin(broadcast.getString("pin"));

			    // A restored sid lets Login try session.valid before it starts a new login.
			    if (prefs.contains("sid"))
    				sid = prefs.getString("sid", null);
				
				if (prefs.contains("donator"))
				    donator = prefs.getBoolean("donator", false);
				
				return true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Needs baseURL, sid and version from Login. The background is fetched only when version is
	 * above 50203, and for versions above 60101 only when UiServerZLibLevel is not 0. Example:
	 * version 60000 fetches it; 50203 does not.
	 */
	void SetUrls()
	{	
		Log.d("dorvavel-tag", "Client PIN " + (pin == null ? "not set" : "set"));

		clientSdl = "&client=" + mAndroidID + "&sid=" + sid;
		
		boolean useBackground = true;

		if (version <= 50203)
			useBackground = false;
		else if (version > 60101)
		{
			// getSettingInt returns -1 when the setting is undefined, so an undefined level still
			// keeps the background.
			int UiServerZLibLevel = getSettingInt("/Settings/General/UiServerZLibLevel");

			if (UiServerZLibLevel == 0) 
				useBackground = false;
		}

		if (version >= 70000) // the left/right behaviour can be set to long skip
		{
			String left_right = getSetting("/Settings/Playback/LeftRightBehaviour");
			// getSetting returns "undefined" on failure, which leaves longSkip false.
			longSkip = left_right.equals("Long Skip");
		}
		
		if (useBackground) {
		try {
	    	URL u = new URL(baseURL + "/background?res=1280x720&scale=true" + clientSdl);
	    	HttpURLConnection urlConnection;
	    	    	    
	        urlConnection = (HttpURLConnection) u.openConnection();

	    	if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
	    	{
	    	Bitmap tempBackground = BitmapFactory.decodeStream(urlConnection.getInputStream());
	    	
	    	// Bitmaps of other sizes are scaled to 1280x720; a bitmap that is already 1280x720 is
	    	// copied as a mutable ARGB_8888 bitmap.
	    	if (tempBackground.getWidth() != 1280 || tempBackground.getHeight() != 720)
	    	    tempBackground = Bitmap.createScaledBitmap(tempBackground, 1280, 720, true);
	    	else
    	        tempBackground = tempBackground.copy(Bitmap.Config.ARGB_8888, true);
	    	
	    	background = new BitmapDrawable(context.getResources(), tempBackground);
	    	}
	    	urlConnection.disconnect();

	    	} catch (IOException e) {}
		}
	    	
		mediaBase = baseURL + "/control?sid=" + sid + "&media=";
		screenBase = baseURL + "/control?res=1280x720&quality=high" + clientSdl; 
		keyBase = baseURL + "/control?sid=" + sid;
		renderingUrl =  baseURL + "/activity?updates=1&format=json&sid=" + sid;
		activityUrl =  baseURL + "/activity?format=json&sid=" + sid;
		// A format template that Click fills with the time in seconds, the button name, x and y.
		clickUrl = baseURL + "/control?time=%d&%s=%dx%d&sid=" + sid;
		// Defaults to true when the setting is undefined.
		shortcuts = getSettingBoolean("/Values/LongNumbers", true);
	}
	
	public void CreateBaseUrl(String protocol, String address, String port)
	{
		this.address = address;
		NextPvrClient.baseURL = String.format("%s://%s:%s", protocol, address, port);
	}

	/**
	 * Uses port 8866 and PIN "0000"; SetPin also clears md5pin, so Login hashes the plain PIN.
	 */
	public void SetDefaults(String address) {
		this.address = address;
		NextPvrClient.baseURL = String.format("http://%s:8866", address);
		SetPin("0000");
	}

	/**
	 * Scans every interface address; the last one with a broadcast address wins. Socket errors are
	 * ignored and leave ipVal as it was.
	 */
	private void NetworkDevices() {
		try {
			String ip;
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();

				List<InterfaceAddress> iaddrlist = intf.getInterfaceAddresses();
				for (Iterator<InterfaceAddress> it = iaddrlist.iterator(); it
						.hasNext();) {
					InterfaceAddress interfaceAddress = it.next();

					if (interfaceAddress.getBroadcast() != null) {
						// InetAddress.toString puts a "/" before the literal when no host name is
						// set; substring(1) drops that first character.
						ip = interfaceAddress.getBroadcast().toString()
								.substring(1);
						Log.d("dorvavel-tag", "getBroadcast " + ip);
						ipVal = ip;
					}
				}
			}
		} catch (SocketException e) {
		}
	}

	/**
	 * Sends one datagram to UDP port 16891 at the "discovery" preference address, then collects
	 * replies. The 5-second timeout applies to each receive, so the loop ends 5 seconds after the
	 * last reply. Returns true when at least one reply was parsed.
	 */
	public Boolean Discover() {

		int portVal = 16891;

		try {

			// Allow network access on the calling thread
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			// Reset on each call, so earlier discovery results are discarded.
			broadcasts = new JSONArray();
			DatagramSocket socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.setReuseAddress(true);
			socket.setSoTimeout(5000);
			InetAddress broadcastIP = InetAddress.getByName(prefs.getString("discovery", "255.255.255.255"));

			int port = portVal;
			byte[] sendData = "NextPVR, where you at?".getBytes();

			DatagramPacket broadCastPacket = new DatagramPacket(sendData,
					sendData.length, broadcastIP, port);

			Log.d("dorvavel-discovery", "discovery start");
			socket.send(broadCastPacket);

			while (true) {
				try {
					byte[] recvBuf = new byte[512];
					DatagramPacket receivePacket = new DatagramPacket(recvBuf,
							recvBuf.length);
					Log.d("dorvavel-discovery", "about to wait to receive");
					socket.receive(receivePacket);
					String message = new String(recvBuf, 0,
							receivePacket.getLength()).trim();
					Log.d("dorvavel-discovery", message);

					// The broadcast request can come back to this socket; it is skipped.
					if (message.equals("NextPVR, where you at?")) {
						continue;
					}
					
					// A reply reads "address:port:hash" with optional ":version:priority".
					// Example: "host:8866:abc:70000:1" splits into 5 parts. A reply whose fields
					// hold extra colons gives another count and is dropped.
					String[] parts = message.split(":");
					
					// replies carry either 3 or 5 fields
					if (parts.length == 3 ||  parts.length == 5)
					{
						JSONObject broadcast = new JSONObject();
						
						broadcast.put("protocol", "http");
						broadcast.put("address", parts[0]);
						broadcast.put("port", parts[1]);
						// Stored lowercase; Login lowercases md5pin again before hashing.
						broadcast.put("hash", parts[2].toLowerCase(Locale.ROOT));
						
						// Default PIN
			
					    if (parts[2].equals(md5pin))
					        broadcast.put("pin", "0000");
						
						if (parts.length == 5) {
	    					broadcast.put("version", parts[3]);
	    					broadcast.put("priority", parts[4]);
						}
						
	   					broadcasts.put(broadcast); 
					}

				} catch (SocketTimeoutException e) {
					// timeout exception.
					Log.d("dorvavel-discovery", "discovery end");
					break;
				} catch (IOException e) {
					break;
				}
			}

			socket.close();

		} catch (Exception e) {
			Log.e("dorvavel-error", e.toString());
		}
		
		// Also false when setup threw before broadcasts was created.
		return (broadcasts != null && broadcasts.length() != 0);
	}
	
	/**
	 * Parses activity JSON and logs it, except replies with an empty "url". An "exit" action logs
	 * out and ends the process. Returns null for invalid JSON.
	 */
	public JSONObject createObject(String json) {
		JSONObject result = null;
		try {
			result = new JSONObject(json);

			if (result.has("action")) {
				Log.d("dorvavel-activity",result.toString());
				if (result.getString("action").equals("exit")) {
					Logout();
					System.exit(0);
				}
			} else if (result.has("url")) {
				if (!result.getString("url").isEmpty())
				Log.d("dorvavel-activity",result.toString());
			} else {
				Log.d("dorvavel-activity",result.toString());
			}
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The method string may already carry extra "&key=value" parameters. The method returns a
	 * JSONArray when the body starts with '[', else a JSONObject. It returns null on any failure,
	 * including an empty body, whose charAt(0) throws into the generic catch. Callers cast the
	 * result to JSONObject.
	 */
	Object DoMethodRequest(String method) {
		Log.d("dorvavel-tag", method);
		try {
			URL url = new URL(baseURL + "/service?method=" + method
					+ "&format=json" + GetSid());
			
            URLConnection con = url.openConnection();
            
            // Only a connect timeout of 100 seconds is set; reads have no timeout.
            con.setConnectTimeout(100000);

			Log.d("dorvavel-tag", url.toString());

			BufferedReader in = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();

			inputLine = response.toString();

			if (inputLine.charAt(0) == '[')
				return new JSONArray(inputLine);
			else
				return new JSONObject(inputLine);

		} catch (MalformedURLException e) {
			Log.e("dorvavel-error", baseURL);
			Log.e("dorvavel-error", "Bad url");
		} catch (IOException e) {
			Log.e("dorvavel-error", "Bad Read");
			e.printStackTrace();

		} catch (Exception e) {
			Log.e("dorvavel-error", e.toString());
			Log.e("dorvavel-err", "Bad JSON");
		}

		return null;
	}

	static String GetSid() {
		if (sid == null)
			return "";

		return "&sid=" + sid;
	}

	// Set and remove MD5 PIN
	void SetPin(String value) {
		pin = value;
		md5pin = null;
	}

	/**
	 * Returns lowercase hex, two digits per byte. OR-ing 0x100 forces three hex digits, so
	 * substring(1, 3) keeps the leading zero: byte 0x0a becomes "10a", then "0a".
	 */
	private String MD5(String md5) {
		try {
			MessageDigest md = MessageDigest
					.getInstance("MD5");
			byte[] array = md.digest(md5.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
						.substring(1, 3));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Compares against the address set by the last CreateBaseUrl or SetDefaults.
	 */
	public boolean IsCurrent(String address) {
		
		if (address == null)
			return false;

		return this.address.equals(address);
	}

	/**
	 * Logout clears the session and the stored sid before the preferences are reread. The result
	 * of SetPreference is ignored, so with no stored server the previous base URL and PIN remain
	 * for Login.
	 */
	public boolean SwitchServerPreference() {
		Logout();
		SetPreference();
		boolean success = Login();
		
		if (success)
			SetUrls();
		
		return success;
	}

	public boolean IsDonatorOrTrial() {
		// The trial lasts 7 * 24 * 3600 = 604800 seconds from the first install.
		return donator || ((System.currentTimeMillis() / 1000) < (installed + (7 * 24 * 3600)));
	}
	
	public boolean IsDonator() {
		return donator;
	}


	/**
	 * Stage one reuses a stored sid through session.valid, only for donators or trial users. Stage
	 * two starts a new session and proves the PIN. On success it loads the version, persists sid
	 * and donator, and loads live radio streams. Any exception is logged, and the current valid
	 * flag is returned.
	 */
	public Boolean Login() {
		try {
			// Try to keep the session alive
			
			if (sid != null) {
				
				if (IsDonatorOrTrial()) {
					
					JSONObject obj = (JSONObject) DoMethodRequest("session.valid&device=dorvavel&client=" + mAndroidID);
					if (obj != null) {
						String status = obj.getString("stat");
						if (status.equals("ok")) {
							obj = (JSONObject) DoMethodRequest("setting.list");								
							if (obj.has("nextPVRVersion"))
								version = Integer.parseInt(obj.getString("nextPVRVersion"));
							valid = true;
						}
					}
				}
			}

			if (!valid)
			{
				// session.initiate returns a fresh sid and a salt for the login hash.
				Object r = DoMethodRequest("session.initiate&ver=1.0&device=dorvavel&client="
						+ mAndroidID);

				if (r == null)
					return false;

				JSONObject result = (JSONObject) r;

				sid = result.getString("sid");

				String hashedPIN;
				
				if (md5pin == null)
					hashedPIN = MD5(pin);
				else 
					hashedPIN = md5pin.toLowerCase();

				// auth = MD5(":" + hashedPIN + ":" + salt), where hashedPIN is lowercase hex.
				String auth = MD5(String.format(":%s:%s", hashedPIN,
						result.getString("salt")));
				
				result = (JSONObject) DoMethodRequest("session.login&md5=" + auth + "&client=" + mAndroidID);
				
				String status = result.getString("stat");

				// A failed login clears sid, so later requests carry no session.
				if (!status.equals("ok")) {
					Log.d("dorvavel-tag", result.toString());
					sid = null;
				} else {
					valid = true;
					
					// A stored donator flag of true is kept; the server flag can only raise it.
					donator = prefs.getBoolean("donator", false);
					if (donator == false && result.has("donator"))
						donator = result.getBoolean("donator");
					
					result = (JSONObject) DoMethodRequest("setting.list");
					if (result.has("nextPVRVersion"))
					{
						version = Integer.parseInt(result.getString("nextPVRVersion"));
					}
					long firstTime = prefs.getLong("firstTimeEpoch", 0l);

					SharedPreferences.Editor editor = prefs.edit();
					
					// firstTimeEpoch is recorded once, from the server's timeEpoch, and is not
					// overwritten later.
					if (firstTime == 0L) 
					{
						if (result.has("timeEpoch"))
							editor.putLong("firstTimeEpoch", result.getLong("timeEpoch"));
					}
					
					editor.putBoolean("donator", donator);					
					editor.putString("sid", sid); 
					editor.apply();
				}
			}
			
			if (valid)
				GetLiveStreams();

		} catch (Exception e) {
			Log.d("dorvavel-tag", e.toString());
		}

		return valid;
	}
	
	/**
	 * Returns the HTTP status, or 500 when the connection fails before a status is read.
	 */
	public int UiClientOpen(String urlString)
	{
		// Connect to a URL and return its ResponseCode
		int response_code = HttpURLConnection.HTTP_INTERNAL_ERROR;

		try {
			
			URL url = new URL(urlString);

			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
				
			response_code = urlConnection.getResponseCode();
			
			urlConnection.disconnect();

		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		return response_code;
	}


	private String UiClientGet(String urlString) {
		return UiClientGet(urlString, true);
	}
	
	/**
	 * Joins the body lines without newlines; returns null on an I/O error.
	 */
	private String UiClientGet(String urlString, boolean doLog) {
		String response = null;
		try {
			URL url = new URL(urlString);
			if (doLog)
				Log.d("dorvavel-tag", url.toString());

			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));

			String inputLine;
			StringBuffer responseBuffer = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				responseBuffer.append(inputLine);
			}
			in.close();
			response = responseBuffer.toString();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	public String GetFirstScreen() {
		return screenBase;
	}
	
	/**
	 * Returns the key control prefix, which asks the server to render the current screen.
	 */
	public String RenderScreen() {
		return keyBase;
	}
	
	public String GetControlUrl() {
		return renderingUrl;
	}
	
	public String GetMouseMove() {
		return keyBase + "&move=90x45";
	}
	
	/**
	 * Example: key 13 on version 60000 gives keyBase + "&key=13&activity=json".
	 */
	public String SendKey(int value) {
		 String keyURl = keyBase + "&key=" + String.valueOf(value);
		 
		 if (version > 50205)
			 keyURl+= "&activity=json";
		 
		 return keyURl;
	}


	/**
	 * Returns true when the reply has a "needsRendering" key at all, whatever its value;
	 * GetActivity reads the boolean instead.
	 */
	public boolean NeedsRendering() {
		
		boolean rendering = false;

		if (sid == null)
			return rendering;

		try {

			String response = UiClientGet(activityUrl, true);
			if (response == null)
				return rendering;

			JSONObject result;
			result = new JSONObject(response);

			if (result.has("needsRendering"))
				rendering = true;

			else if (result.has("action")) {
				Log.d("NextPVR",result.toString());
				String action = result.getString("action");
				if (action.equals("exit")) {
					Logout();
					System.exit(0);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rendering;
	}

	/**
	 * The server logout runs only for a valid session, but the stored sid is always removed;
	 * commit writes synchronously.
	 */
	public void Logout() {
		if (sid != null && valid) {
			DoMethodRequest("session.logout");
			sid = null;
			valid = false;
		}		
		
		if (prefs.contains("sid"))
		{
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.remove("sid");
		    editor.commit();
		}
	}

	/**
	 * Returns null without a session or when the request fails.
	 */
	public JSONObject GetActionActivity() {
		if (sid == null)
			return null;
		
        String	url = activityUrl;
		String json = UiClientGet(url, true);
		if (json == null)
			return null;
		return createObject(json);
	}

	public boolean GetActivity(boolean updates) {
		return GetActivity(updates, true);
	}
	
	/**
	 * When updates is true, it polls renderingUrl (updates=1) instead of activityUrl. It returns
	 * the server's needsRendering value, or false when there is no session, the request fails or
	 * the JSON is invalid.
	 */
	public boolean GetActivity(boolean updates, boolean doLog) {
		
		boolean rendering = false;
		
        if (sid == null)
            return rendering;

		try {
		        String	url = activityUrl;
		        if (updates)
		            url = renderingUrl;
				String response = UiClientGet(url, false);
				if (response == null)
					return rendering;

				JSONObject result;
				result = new JSONObject(response);
					
				if (result.has("needsRendering"))
					rendering = result.getBoolean("needsRendering");
				else if (result.has("action")) {
					String action = result.getString("action");
					
					if (action.equals("exit")) {
						Logout();
						System.exit(0);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		return rendering;
	}

	/**
	 * Milliseconds are truncated to whole seconds: 90500 gives "...&media=90".
	 */
	public String SetMediaPosition(long milliseconds) {
		String url = String.format("%s%d", mediaBase, milliseconds / 1000);
		
		if (version > 50205)
			 url+= "&activity=json";

		return url;
	}
	
    public String SetMediaCommand(String command) {
        String url = String.format("%s%s", mediaBase, command);
        return url;
    }
    
    /**
     * Stays -1 until seekStreamInfo reads the stream info; StartTimeshift resets it.
     */
    int start_ms = -1;

    /**
     * Returns the live URL when the server answers "ok", the server's "msg" otherwise, and null
     * when there is no reply or no "stat".
     */
    public String StartTimeshift(String channelId) {
        start_ms = -1;
        
        String message = null;
        JSONObject obj = (JSONObject) DoMethodRequest("channel.stream.start&channel_id=" + channelId);
        if (obj != null && obj.has("stat")) {
            try {
                if (obj.getString("stat").equals("ok"))
                    message = GetLiveUrl(channelId);
                else {
                    message = obj.getString("msg");
                }
            } catch (JSONException e) {
                // Must exist
                e.printStackTrace();
            }
        }
        return message;
    }

    public void StopTimeshift() {
        DoMethodRequest("channel.stream.stop");
    }

    public String GetLiveUrl(String unquotedChannelUrl) {
        // Uses sid directly and inserts the channel id without encoding.
        String url = String.format("%s/live?channel_id=%s&sid=%s", baseURL, unquotedChannelUrl, sid);
        Log.d("uidroidl", url);
        return url;
    }

    public String GetRecordingUrl(String id) {
        // Depends on clientSdl, so it needs SetUrls to have run.
        String url = String.format("%s/live?recording_id=%s%s", baseURL, id, clientSdl);
        Log.d("uidroidl", url);
        return url;
    }

    public String GetVideoUrl(String unquotedVideoUrl) {

		String encodefile = null;
		try {
			// Encodes the path as UTF-8 form data, so spaces become '+'.
			encodefile = URLEncoder.encode(unquotedVideoUrl, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return GetEncodedVideoUrl(encodefile);
    }
	
	public String GetEncodedVideoUrl(String encodedVideoUrl) {
        String url = String.format("%s/stream?f=%s%s", baseURL, encodedVideoUrl, clientSdl);
        Log.d("dorvavel-p", url);
        return url;
    }

	/**
	 * Example: x=100, y=50, "click" gives "/control?time=<seconds>&click=100x50&sid=...".
	 */
	public String Click(int x, int y, String button) {
		return String.format(clickUrl, System.currentTimeMillis() / 1000,
				button, x, y);
	}

	public String Click(int x, int y) {
	    String url = Click(x, y, "click");
	    Log.d("dorvavel", url);
	    return url;
	}

	public JSONObject ManualFormat(String input) {
		// The default preference value counts as no manual entry.
		if (!input.equals("http://127.0.0.1:8866*0000")) {
			// Input : (http[s]):// ip-address : port "*" Pin
			Pattern pattern = Pattern
					.compile("(?:(http[s]?)\\://)?([^\\:]+)[:]?(\\d+)?[\\*]+(.+)");
			Matcher matcher = pattern.matcher(input);
	
			if (matcher.find()) {
				JSONObject object = new JSONObject();
				try {
					object.put("address", matcher.group(2));
					object.put("protocol", matcher.group(1) == null ? "http" : matcher.group(1));
					if (matcher.group(3) == null)
						object.put("port",
								object.getString("protocol").equals("http") ? "80"
										: "443");
					else
						object.put("port", matcher.group(3));
					object.put("pin", matcher.group(4));
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
				return object;
			}
		}
			return null;
	}

    /**
     * Builds the map only when it is empty. It keeps channels in the "Internet Radio" group whose
     * details start with "http", and strips the " (Digital Radio AAC)" suffix. An error partway
     * leaves the entries added so far.
     */
    private void GetLiveStreams() {
        try {
            if (liveStreams == null || liveStreams.isEmpty()) {
                liveStreams = new HashMap<Integer, String>();

                JSONObject json = (JSONObject) DoMethodRequest("channel.list&extras=true");
                JSONArray channels = json.getJSONArray("channels");
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject channel = channels.getJSONObject(i);
                    if (channel.has("groups") && channel.getString("groups").contains("Internet Radio")) {
                        if (channel.has("channelDetails") && channel.getString("channelDetails").startsWith("http"))
                        {
                            liveStreams.put(channel.getInt("channelId"), channel.getString("channelDetails").replace(" (Digital Radio AAC)", "").trim());
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.d("dorvavel", ex.toString());
        }
    }

    /**
     * id must parse as an integer; an unknown channel returns null.
     */
    public String GetLiveStream(String id) {
        if (liveStreams.containsKey(Integer.parseInt(id))) {
            return liveStreams.get(Integer.parseInt(id));
        }

        return null;
    }
    
    /**
     * Returns -1 when the setting is undefined or the request fails.
     */
    public int getSettingInt(String setting)
    {
        String value = getSetting(setting);

        if (value.equals("undefined"))
            return -1;
        
        return Integer.valueOf(value);
    }
    
    public boolean getSettingBoolean(String setting, boolean init)
    {
        String value = getSetting(setting);

        if (value.equals("undefined"))
            return init;
        
        return Boolean.parseBoolean(value);
    }
    
    /**
     * Returns "undefined" when the request fails or the reply has no "value".
     */
    public String getSetting(String setting)
    {
        JSONObject obj = (JSONObject) DoMethodRequest("setting.get&key=" + setting + "&client=" + mAndroidID);   
        
        try {
            if (obj != null)
                return obj.getString("value");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "undefined";
        
    }
    
    public int getClientStoreKey(String option)
    {
        return getClientStoreKey(option, null);
    }
    
    /**
     * Returns -2 for servers below version 50204, -1 for a failed request, a "Failed" status or a
     * missing key, and the key code otherwise.
     */
    public int getClientStoreKey(String option, String defaultValue)
    {
        // Supported in NPVR from 5.2.4
        if (version >= 50204)
        {
            String method;
            
            if (defaultValue == null)
                method = String.format("setting.device.keycode&hash=%s", option);
            else
                method = String.format("setting.device.keycode&hash=%s&default=%s", option, defaultValue);
                
            JSONObject obj = (JSONObject) DoMethodRequest(method);

            try {
                if (obj != null) {
                    if (obj.has("stat") && (obj.get("stat").equals("Failed")))
                        return -1;

                    if (obj.has("key")) {
                        return obj.getInt("key");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
          
            return -1;
        }
        
        return -2;
    }
    
	/**
	 * Reads the XML stream info: duration in ms, length in bytes, and the offset and start_ms of
	 * the last file element. It then turns a seek in seconds into a byte range suffix. Example:
	 * duration 600000, length 60000000, start_ms 0 and seek 500 give seek 100, then 60000000 - 100
	 * * 100000 = 50000000, so "&range=50000000-". Returns null on any failure.
	 */
	public String seekStreamInfo(long seek) {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			try {
				// Rejects DOCTYPE declarations when the parser supports the feature.
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder dBuilder;

			dBuilder = dbFactory.newDocumentBuilder();

			Document doc = dBuilder.parse(baseURL + "/service?method=channel.stream.info" + GetSid());

			int duration = Integer.parseInt(doc
					.getElementsByTagName("stream_duration").item(0)
					.getTextContent());
			
			long length = Long.parseLong(doc
					.getElementsByTagName("stream_length").item(0)
					.getTextContent());
			
			long offset = 0;

			NodeList nList = doc.getElementsByTagName("file");

			// Each file element overwrites offset and start_ms, so the last one wins.
			for (int temp = 0; temp < nList.getLength(); temp++) {

				Node nNode = nList.item(temp);

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;
					
					offset = Long.parseLong(eElement
							.getElementsByTagName("offset").item(0)
							.getTextContent());
					
					start_ms = Integer.parseInt(eElement
							.getElementsByTagName("start_ms").item(0)
							.getTextContent());
				}
			}

			Log.d("dorvavel-streaminfo", String.format("%d %d %d %d", length, duration,start_ms, offset));

            // clamp to 5 seconds after the start of the available stream
			
			if (seek < start_ms / 1000)
			    seek = start_ms / 1000 + 5;
			
			seek = (duration / 1000) - seek;

			long endSeek = length;
			// length / duration is bytes per millisecond in integer division; the seek is
			// converted to milliseconds and counted back from the end.
			endSeek -= (length / duration) * (1000 * seek);

			return String.format("&range=%d-", endSeek);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
