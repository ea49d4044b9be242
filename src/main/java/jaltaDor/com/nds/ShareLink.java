/*
 * Calls three link endpoints under Constant.NDS_URL and returns each raw response string. Each
 * method builds a fresh client and method through SDKHttpClient, sets the usr_id, usr_token and
 * client_tag headers, and lets result or getResult run the request and clean up. Errors during the
 * request are printed there and come back as null.
 */
package jaltaDor.com.nds;

import com.solvolia.util.Constant;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class ShareLink {

	/**
	 * The arguments come as token then uid, the reverse of sendMail. Each file id becomes its own
	 * f_ids[] form field, so a null f_ids throws before any request is sent.
	 */
	public String getLink(String token, String uid, String f_ids[]) {
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String url = Constant.NDS_URL + "/link/release_pub";
		PostMethod postMethod = SDKHttpClient.postMethod(url);
		NameValuePair[] data = new NameValuePair[f_ids.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = new NameValuePair("f_ids[]", f_ids[i]);
		}
		postMethod.setRequestBody(data);
		postMethod.setRequestHeader("usr_id", uid);
		postMethod.setRequestHeader("usr_token", token);
		postMethod.setRequestHeader("client_tag", "2");
		String result = SDKHttpClient.result(httpClient, postMethod);
		return result;
	}

	public String sendMail(String uid, String token, String f_ids[],
			String receiver[], String l_pwd) {
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String url = Constant.NDS_URL + "/link/release_email";
		PostMethod postMethod = SDKHttpClient.postMethod(url);
		// Slot 0 holds l_pwd, then the file ids, then the receivers: with 2 file ids and 3
		// receivers the array has 6 slots, 1 and 2 for f_ids[] and 3 to 5 for receiver[].
		NameValuePair[] data = new NameValuePair[f_ids.length + receiver.length + 1];
		data[0] = new NameValuePair("l_pwd", l_pwd);
		for (int i = 0; i < f_ids.length; i++) {
			data[i + 1] = new NameValuePair("f_ids[]", f_ids[i]);
		}
		int j = f_ids.length + 1;
		for (int i = 0; i < receiver.length; i++) {
			data[j] = new NameValuePair("receiver[]", receiver[i]);
			j++;
		}
		postMethod.setRequestBody(data);
		postMethod.setRequestHeader("usr_id", uid);
		postMethod.setRequestHeader("usr_token", token);
		postMethod.setRequestHeader("client_tag", "2");
		String result = SDKHttpClient.result(httpClient, postMethod);
		return result;
	}

	/**
	 * A plain GET with no query parameters, only the three identity headers.
	 */
	public String getSms(String uid, String token) {
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String url = Constant.NDS_URL + "/link/template/msg";
		GetMethod getMethod = SDKHttpClient.getMethod(url);
		getMethod.setRequestHeader("usr_id", uid);
		getMethod.setRequestHeader("usr_token", token);
		getMethod.setRequestHeader("client_tag", "2");
		String result = SDKHttpClient.getResult(httpClient, getMethod);
		return result;
	}
}
