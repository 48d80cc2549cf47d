/*
 * Shared JSON and HTTP helpers. The Gson instances here read dates in the "/Date(millis)/" form,
 * optionally followed by a time-zone offset, and toJson writes dates back in the same form. Both
 * conversions print failures and return null instead of throwing. createHttpClient builds an
 * Apache HTTP client whose HTTPS sockets come from TlsSocketFactory.
 */
package cz.ixvovo.TraceMe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.security.KeyStore;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class JsonHttpUtil {
	
	/**
	 * Built lazily by getGson and reused afterwards; it registers only the Date reader, so it
	 * serves parsing.
	 */
	private static Gson gson;
	
	public static Gson getGson() {
		
		if (gson == null) {
			
			GsonBuilder builder = new GsonBuilder();
			
			DateDeserializer deserializer = new DateDeserializer();
			
			builder.registerTypeAdapter(Date.class, deserializer);
			
			gson = builder.create();
		}
		
		return gson;
	}
	
	/**
	 * Returns null when Gson throws, for example on malformed JSON or an unparsable date, so
	 * callers must check for null.
	 */
	public static <T> T fromJson(String json, Class<T> classRef) {
		
		T result = null;
		
		try {
			result = getGson().fromJson(json, classRef);

		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return result;
	}
	
	public static String toJson(Object object) {
		
		String result = null;
		
		try {
			// A fresh Gson on each call, with both Date adapters, so dates are written as
			// "/Date(millis)/".
			GsonBuilder builderSerialization = new GsonBuilder();
			
			DateDeserializer deserializer = new DateDeserializer();
			DateSerializer serializer = new DateSerializer();
								
			builderSerialization.registerTypeAdapter(Date.class, deserializer);
			builderSerialization.registerTypeAdapter(Date.class, serializer);
			
			Gson gson =  builderSerialization.create();
			
			result = gson.toJson(object);
        
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		return result;
	}
	
	public static HttpClient createHttpClient() {
		
		HttpClient client = null;
		
		try {
		    // An empty key store of the platform's default type; load(null, null) initialises it
		    // without reading any data.
		    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		    trustStore.load(null, null);

		    SSLSocketFactory sf = new TlsSocketFactory(trustStore);
		    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		    HttpParams params = new BasicHttpParams();
		    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		    HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		    SchemeRegistry registry = new SchemeRegistry();
		    // Plain HTTP on port 80 and HTTPS on 443; the thread-safe connection manager lets one
		    // client serve several threads.
		    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    registry.register(new Scheme("https", sf, 443));

		    ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

		    client = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
		    // Any setup failure falls back to a default client that lacks these scheme and
		    // protocol settings.
		    client = new DefaultHttpClient();
		}
		
		return client;
	}


	static class DateSerializer implements JsonSerializer<Date> {		
		@Override
		public JsonElement serialize(Date date, Type typeOfSrc,
				JsonSerializationContext context) {
	        // For example, a Date whose getTime() is 1500000000000 becomes
	        // "/Date(1500000000000)/".
	        String stringDate =  "/Date("+date.getTime()+")/";
	        return new JsonPrimitive(stringDate);
		}
	}
		
	static class DateDeserializer implements JsonDeserializer {
		public Date parseDate(JsonElement json, Type type, JsonDeserializationContext context) {
			// Group 2 is the millisecond value, and an optional "+..." or "-..." offset in group 3
			// is dropped. Example: "/Date(1500000000000-0300)/" gives "1500000000000".
			Pattern p = Pattern.compile("\\/(Date\\((.+?)([+-].*)?\\))\\/");
	        Matcher m = p.matcher(json.getAsJsonPrimitive().getAsString());  
	        
	        // replaceAll swaps the matched text for group 2; text outside the match is kept, and
	        // input that does not match passes through unchanged.
	        String dateString = m.replaceAll("$2");
	        
			// Long.valueOf throws NumberFormatException when what remains is not a plain number,
			// which makes fromJson return null.
			return new Date(Long.valueOf(dateString));
		}

		@Override
		public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
			return parseDate(json, type, context);
		}
	}
}
