/*
 * Shortens a URL by POSTing a JSON body with a "longUrl" field to an endpoint and returning the
 * "id" field of the JSON reply. The endpoint comes from the system property hereiam.shortener.url,
 * else a built-in default. Any exception reaches the caller unwrapped through rethrow.
 */
package se.garlelin.hereiam;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public final class UrlShortener
{
	static String shortenUrl(String longurl)
	{
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			JSONObject holder = new JSONObject();
			HttpPost request = new HttpPost(System.getProperty("hereiam.shortener.url", "https://www.googleapis.com/urlshortener/v1/url?key=YOUR_API_KEY"));
			holder.put("longUrl", longurl);

			request.setHeader("Content-Type","application/json");
			StringEntity se = new StringEntity(holder.toString());
			request.setEntity(se);
			HttpResponse response = null;
			BufferedReader br = null;
			try 
			{
				response = httpClient.execute(request);
				br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuilder sb = new StringBuilder();
				String s;
				// Response lines are joined without separators before the whole text is parsed as
				// JSON.
				while(true)
				{
					s = br.readLine();
					if(s == null)
						break;
					sb.append(s);
				}
				JSONObject returnobj = new JSONObject(sb.toString());
				return returnobj.getString("id");
			} 
			finally
			{
				try
				{
					// If execute throws, br is still null and the failed close is swallowed, so
					// the original exception propagates.
					br.close();
				}
				catch (Exception e) 
				{
				}
			}
		}
		catch (Exception e)
		{
			// rethrow never returns; the throw only lets the method end without a return value.
			throw UrlShortener.<RuntimeException>rethrow(e);
		}
	}

	// Rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
