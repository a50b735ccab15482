/*
 * Fetches content keys from a remote key service through HTTPS form posts, authenticating with an
 * OAuth client-credentials token. The constructor stores the id and secret and starts an
 * AccessTokenTask. Each lookup first calls ensureAccessToken, which reuses a non-empty accessToken
 * or else posts the credentials for a new one. getKey caches keys and asks the server only on a
 * miss, while getKeys always posts. Failures are printed and reported as null.
 */
package com.syrevan.epub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class SkyKeyManager {
	
	/**
	 * Used for both the connection and the socket timeout, in milliseconds, so 30000 is 30
	 * seconds.
	 */
	public int timeout = 30000;
	private final String userAgent = "Mozilla/5.0";
	public String clientId="";
	public String clientSecret="";
	public String accessToken="";
	/**
	 * Keys are "encryptedId+contentId" with the "urn:uuid:" prefix removed, and values are
	 * encrypted key strings. Nothing here removes entries.
	 */
	Map keyCache = new HashMap();//mk cache . 없는 것만 server에 요청.
			
	public SkyKeyManager(String clientIdx,String clientSecrex){
		super();
		clientId = clientIdx;
		clientSecret = clientSecrex;
		new AccessTokenTask(this,this).execute(this.clientId,this.clientSecret);
	}
	
	/**
	 * Stores whatever requestAccessToken returns, so a failed request leaves accessToken null and
	 * the next call asks again.
	 */
	private String ensureAccessToken(){
		accessToken = this.requestAccessToken(this.clientId, this.clientSecret);
		return accessToken;
	}
	
	/**
	 * Posts fp's parameters URL-encoded on a new client and joins the body lines without line
	 * breaks. The status code is only logged, not checked.
	 */
	private String postForm(String url,FormParams fp) throws Exception {
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.protocol.expect-countinue", false);
		client.getParams().setParameter("http.connection.timeout",timeout);
		client.getParams().setParameter("http.socket.timeout", timeout);
		
		HttpPost post = new HttpPost(url);


		//add header
		post.setHeader("User-Agent", userAgent);			
		List urlParameters = fp.getParams();
		post.setEntity(new UrlEncodedFormEntity(urlParameters));

		HttpResponse response = client.execute(post);
		System.out.println("\nSending 'POST' request to URL : " + url);
		System.out.println("Post parameters : " + post.getEntity());
		System.out.println("Response Code : " + 		response.getStatusLine().getStatusCode());

		BufferedReader rd = new BufferedReader(
				new InputStreamReader(response.getEntity().getContent()));

		StringBuffer result = new StringBuffer();
		String line = "";
		while ((line = rd.readLine()) != null) {
			result.append(line);
		}			
		return result.toString();			
	}
	
	
	
	//bypass convert encryptedid+contentid ==> key
	public String getKey(String contentIdx,String encryptedId){
		try{
			String token = ensureAccessToken();
			FormParams fp = new FormParams();			
			// For example, "urn:uuid:ab12" becomes "ab12", so the cache key and posted ids use the
			// bare id.
			encryptedId = encryptedId.replaceAll("urn:uuid:","");
			contentIdx = contentIdx.replaceAll("urn:uuid:","");
			String k = encryptedId+"+"+contentIdx;
			if(this.keyCache.get(k)==null){
				//not in cache. Call server
				fp.add("access_token", token);
				fp.add("encryptedid", encryptedId);		
				fp.add("contentid", contentIdx);
				String res = this.postForm("https://scs.skyepub.net/api/keys/getmk.php",fp);
				JSONArray jo = new JSONArray(res);
				// Every returned pair is cached, not only the requested one.
				for(int i=0;i<jo.length();i++){
					JSONObject ko = jo.getJSONObject(i);
					String eid = ko.getString("encryptedid");
					String cid = ko.getString("contentid");
					// A blank contentid is filed under the requested id so that it can still match
					// k.
					if(cid==null||cid.isEmpty()){
						cid = contentIdx;
					}
					String ekey = ko.getString("encryptedkey");
					String ik = eid+"+"+cid;
					this.keyCache.put(ik, ekey);
				}
				// The result is null when the response lacked the requested pair.
				if(this.keyCache.get(k)!=null){
					return (String)this.keyCache.get(k);
				}else{
					return null;
				}				
			}else{
				//cache exist.
				return (String)this.keyCache.get(k);				
			}		
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public ArrayList getKeys(String contentIdx){
		ArrayList out = new ArrayList();
		try{
			String token = ensureAccessToken();
			FormParams fp = new FormParams();			
			contentIdx = contentIdx.replaceAll("urn:uuid:","");
			fp.add("access_token", token);
			// The content id is sent as encryptedid, and keyCache is neither read nor filled here.
			fp.add("encryptedid", contentIdx);		
			String res = this.postForm("https://scs.skyepub.net/api/keys/getmk.php",fp);
			JSONArray jo = new JSONArray(res);
			for(int i=0;i<jo.length();i++){
				JSONObject ko = jo.getJSONObject(i);
				String eid = ko.getString("encryptedid");
				String cid = ko.getString("contentid");					
				String ekey = ko.getString("encryptedkey");
				KeyEntry ke = new KeyEntry();
				ke.encryptedId = eid;
				ke.contentId = cid;
				ke.encryptedKey = ekey;
				out.add(ke);
			}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return out;
	}
	
	private String requestAccessToken(final String clientId,final String clientSecret){
		String access_token = null;
		
		try{
			// Any non-empty held token is reused, so only a null or empty one triggers a new
			// request.
			if(this.accessToken!=null&&this.accessToken.isEmpty()==false){
				access_token = this.accessToken;
			}else{
				FormParams fp = new FormParams();
				fp.add("grant_type", "client_credentials");			
				fp.add("client_id", clientId);
				fp.add("client_secret", clientSecret);
				String res = this.postForm("https://scs.skyepub.net/oauth/access_token.php",fp);
				JSONObject jo = new JSONObject(res);
				access_token = jo.getString("access_token");
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
		return access_token;

	}
}
