/*
 * Wraps a remote file-storage server's HTTP API: each method builds one request to a path under
 * Constant.NDS_URL and hands back what the server replies. Most methods identify the caller
 * through usr_id and usr_token request headers and also send a fixed client_tag header. Plain form
 * posts go through CustomerHttpClient.post with HttpComponents name-value pairs, while requests
 * that repeat a field such as f_ids[] use commons-httpclient PostMethod objects run by
 * SDKHttpClient.result. Transfers take their own paths: upload and uploadTo send multipart bodies
 * with DefaultHttpClient, uploadNew streams one byte range by PUT over HttpURLConnection, download
 * appends to a local file, and downloadTo and downloadToImage return the open GetMethod for the
 * caller to read. quicktLogin instead queues a Volley request on MyApp.mQueue and answers through
 * listeners; the class keeps no instance state, and its one shared value is the static timeout
 * read by uploadTo.
 */
package jaltaDor.com.nds;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.solvolia.activity.MyApp;
import com.solvolia.util.Constant;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jaltaDor.com.nds.util.Base64;
import jaltaDor.com.nds.util.Base64Encode;
import jaltaDor.com.nds.util.Md5CodeUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * There are no instance fields, so the result of a call depends only on its arguments and on
 * Constant.NDS_URL, and any instance behaves the same as any other.
 */
public class JaltaDor implements Serializable {
	/**
	 * Connection timeout in milliseconds, 30 * 1000 = 30000; only uploadTo reads it, and it
	 * applies it to the client it is handed rather than to a client of its own.
	 */
	private static final int REQUEST_TIMEOUT = 30 * 1000;  //设置请求超时30秒钟  

	/**
	 * Sends the login-by-uuid request asynchronously, so there is no return value; Volley later
	 * calls listen with the response text, or errorlistent on failure, after the request is queued
	 * below.
	 */
	public void quicktLogin(Response.Listener<String> listen, Response.ErrorListener errorlistent, final String userid, final String uuid) {

		String url = Constant.NDS_URL + "/usr/loginauth";
		// An anonymous StringRequest subclass supplies body and headers; userid and uuid are final
		// so the overriding methods can capture them.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, listen, errorlistent) {
			// Volley calls getParams when it builds the POST body and form-encodes this map, so
			// uuid is the only body field.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("uuid", uuid);

				return params;
			}

			// The user id travels as the usr_id header next to client_tag; no usr_token header is
			// sent on this call, unlike the authenticated calls further down.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				Log.e("userid=",userid);
				params.put("usr_id", userid);
				params.put("client_tag", "2");

				return params;
			}
		};

		// Adding to the shared queue is what starts the request; the method returns at once,
		// before any reply arrives.
		MyApp.mQueue.add(stringRequest);

	}

	/**
	 * 注册
	 * 
	 * @param usr_name
	 * @param usr_pwd
	 * @param check_code
	 * @return
	 */
	public String regUser(String usr_name, String usr_pwd, String check_code) {
		// The password is replaced by the Base64 text of its bytes in the platform default charset
		// before it is posted; a null usr_pwd throws NullPointerException here, before any request
		// is made.
		usr_pwd = Base64Encode.encode(usr_pwd.getBytes());
		String actionUrl = Constant.NDS_URL + "/account/register/";
		NameValuePair nv1 = new BasicNameValuePair("usr_name", usr_name);
		NameValuePair nv2 = new BasicNameValuePair("usr_pwd", usr_pwd);
		NameValuePair nv3 = new BasicNameValuePair("check_code", check_code);
		// Only client_tag is sent as a header, since registration has no usr_id or usr_token to
		// send yet.
		Header[] headers = { new BasicHeader("client_tag", "2") };
		return CustomerHttpClient.post(actionUrl, headers, nv1, nv2, nv3);
	}

	/**
	 * 检测手机号可用性
	 * 
	 * @param usr_name
	 * @return
	 */
	public String phoneValidator(String usr_name) {
		// Checks a phone number; v_type is always String.valueOf(0), that is "0", so callers
		// cannot choose another validation type through this method.
		String actionUrl = Constant.NDS_URL + "/account/phone/validator";
		NameValuePair nv = new BasicNameValuePair("usr_name", usr_name);
		NameValuePair nv1 = new BasicNameValuePair("v_type", String.valueOf(0));
		Header[] headers = { new BasicHeader("client_tag", "2") };
		return CustomerHttpClient.post(actionUrl, headers, nv, nv1);
	}

	/**
	 * 检查用户是否存在
	 * 
	 * @return
	 */
	public String UserExist(String usr_name) {

		// Posts just the user name to /account/exist, with no session headers.
		String actionUrl = Constant.NDS_URL + "/account/exist";
		NameValuePair nv = new BasicNameValuePair("usr_name", usr_name);
		Header[] headers = { new BasicHeader("client_tag", "2") };
		return CustomerHttpClient.post(actionUrl, headers, nv);
	}

	/**
	 * 获取绑定信息
	 * 
	 * @param usr_id
	 * @param usr_token
	 * @return
	 */
	public String bindinfo(String usr_id, String usr_token) {

		// Sends no body at all; the user is identified only by the usr_id and usr_token headers.
		// getMailbind posts to the same path with the same headers.
		String actionUrl = Constant.NDS_URL + "/account/bindinfo";
		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers);
	}

	/**
	 * 登录
	 * 
	 * @param usr_name
	 * @param usr_pwd
	 * @return
	 */
	public String login(String usr_name, String usr_pwd) {
		// Same Base64 step as regUser, so login and registration send the password in the same
		// form.
		usr_pwd = Base64Encode.encode(usr_pwd.getBytes());
		String actionUrl = Constant.NDS_URL + "/account/login/";
		NameValuePair nv1 = new BasicNameValuePair("usr_name", usr_name);
		NameValuePair nv2 = new BasicNameValuePair("usr_pwd", usr_pwd);
		Header[] headers = { new BasicHeader("client_tag", "2") };
		return CustomerHttpClient.post(actionUrl, headers, nv1, nv2);
	}

	/**
	 * 注销
	 * 
	 * @param usr_id
	 * @param usr_token
	 * @return
	 */
	public String logout(String usr_id, String usr_token) {

		// Ends the session named by the usr_id and usr_token headers; there is no body.
		String actionUrl = Constant.NDS_URL + "/usr/logout";
		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers);
	}

	/**
	 * 更新密码
	 * 
	 * @param usr_pwd_old
	 * @param usr_pwd_new
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String updatePwd(String usr_pwd_old, String usr_pwd_new,
			String usr_token, String usr_id) {
		// Unlike login and regUser, the old and new passwords are posted exactly as passed in,
		// with no Base64 step.
		String actionUrl = Constant.NDS_URL + "/usr/pwd/update";
		NameValuePair nv1 = new BasicNameValuePair("usr_pwd_old", usr_pwd_old);
		NameValuePair nv2 = new BasicNameValuePair("usr_pwd_new", usr_pwd_new);
		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv1, nv2);
	}

	/**
	 * 修改资料
	 * 
	 * @param usr_nickname
	 * @param usr_gender
	 * @param usr_birthday
	 * @param usr_intro
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String updateProfile(String usr_nickname, String usr_gender,
			String usr_birthday, String usr_intro, String usr_token,
			String usr_id) {
		// All four profile fields are always sent, so a caller changing one field must still pass
		// the current values of the others.
		String actionUrl = Constant.NDS_URL + "/usr/profile/update";
		NameValuePair nv1 = new BasicNameValuePair("usr_nickname", usr_nickname);
		NameValuePair nv2 = new BasicNameValuePair("usr_gender", usr_gender);
		NameValuePair nv3 = new BasicNameValuePair("usr_birthday",
				usr_birthday);
		NameValuePair nv4 = new BasicNameValuePair("usr_intro", usr_intro);
		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv1, nv2, nv3, nv4);
	}

	/**
	 * 获取资料
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String getProfile(String usr_token, String usr_id) {
		// Reads the profile of the user named in the headers; no body fields are needed.
		String actionUrl = Constant.NDS_URL + "/usr/profile";
		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers);
	}

	/**
	 * 获取空间容量
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String getSpace(String usr_token, String usr_id) {
		// type is fixed at "1"; callers cannot request another kind of space figure here.
		String actionUrl = Constant.NDS_URL + "/account/spaceinfo";
		NameValuePair nv1 = new BasicNameValuePair("type", "1");
		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv1);
	}

	/**
	 * 获取文件信息
	 * 
	 * @param usr_token
	 * @param f_id
	 * @return
	 */
	public String getFileInfo(String usr_token, String f_id) {
		// Only usr_token is sent with client_tag; this call has no usr_id header.
		String actionUrl = Constant.NDS_URL + "/fm/getFileInfo";
		NameValuePair nv1 = new BasicNameValuePair("f_id", f_id);
		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv1);
	}

	/**
	 * 获取垃圾列表
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String trash(String usr_token, String usr_id, String cursor,
			String offset) {
		// Pages through the trash: the cursor and offset strings are passed through unchanged as
		// the paging fields.
		String actionUrl = Constant.NDS_URL + "/fm/trash";
		NameValuePair nv1 = new BasicNameValuePair("cursors", cursor);
		NameValuePair nv2 = new BasicNameValuePair("offset", offset);
		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv1, nv2);
	}

	/**
	 * 文件夹列表
	 * 
	 * @param f_id
	 * @param usr_id
	 * @param usr_token
	 * @return
	 */
	public String open(String f_id, String cursor, String offset,
			String usr_id, String usr_token, String spaceId, String isZone,
			String isme) {

		// The request path plus ids is written to the warn log before sending.
		String actionUrl = Constant.NDS_URL + "/fm/open";
		String lll = actionUrl + " f_id=" + f_id + " uid=" + usr_id + cursor
				+ offset;
		Log.w("httpclientContent", lll);
		NameValuePair nv = new BasicNameValuePair("f_id", f_id);
		NameValuePair nv1 = new BasicNameValuePair("cursor", cursor);
		NameValuePair nv2 = new BasicNameValuePair("offset", offset);
		NameValuePair nv4 = new BasicNameValuePair("space_id", spaceId);
		NameValuePair nv5 = new BasicNameValuePair("iszone", isZone);
		NameValuePair nv6 = new BasicNameValuePair("isme", isme);

		// Sort column and direction are fixed to entry 0 of Constant.ORDERCOLUMN and entry 1 of
		// Constant.ORDERTYPE, so the arguments cannot change the listing order; openShare uses the
		// same pair.
		NameValuePair nv10 = new BasicNameValuePair("sort", Constant.ORDERCOLUMN[0]);
		NameValuePair nv11 = new BasicNameValuePair("sort_direct", Constant.ORDERTYPE[1]);

		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token)};
		// The eight pairs are form fields, so their order in this argument list carries no meaning
		// of its own.
		return CustomerHttpClient.post(actionUrl, headers, nv, nv1, nv2, nv4,nv10,nv11,
				nv5, nv6);

	}

	/**
	 * 新建文件夹
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String mkdir(String usr_token, String usr_id, String f_name,
			String f_pid, String space_id) {

		// Creates folder f_name under parent f_pid within space space_id.
		String actionUrl = Constant.NDS_URL + "/fm/mkdir";
		NameValuePair nv = new BasicNameValuePair("f_name", f_name);
		NameValuePair nv1 = new BasicNameValuePair("f_pid", f_pid);
		NameValuePair nv2 = new BasicNameValuePair("space_id", space_id);

		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv, nv1, nv2);
	}

	/**
	 * 判断是否能创建文件夹
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String checkdir(String usr_token, String usr_id, String f_name,
			String f_pid) {

		// Posts the same name and parent fields as mkdir but without space_id, to the /check
		// sub-path.
		String actionUrl = Constant.NDS_URL + "/fm/mkdir/check";
		NameValuePair nv = new BasicNameValuePair("f_name", f_name);
		NameValuePair nv1 = new BasicNameValuePair("f_pid", f_pid);

		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv, nv1);
	}

	/**
	 * 重命名
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String rename(String usr_token, String usr_id, String f_name,
			String f_id) {

		// Renames the item f_id to f_name; the share area uses sharerename with the same fields.
		String actionUrl = Constant.NDS_URL + "/fm/rename";
		NameValuePair nv = new BasicNameValuePair("f_name", f_name);
		NameValuePair nv1 = new BasicNameValuePair("f_id", f_id);

		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv, nv1);
	}

	/**
	 * 复制粘贴
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String copypaste(String usr_token, String usr_id, String f_pid,
			String f_ids[]) {
		// Uses the commons-httpclient path because the request must repeat the f_ids[] field once
		// per id, which the varargs helper above is not given here.
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String actionUrl = Constant.NDS_URL + "/fm/copypaste";
		PostMethod postMethod = SDKHttpClient.postMethod(actionUrl);
		// One slot for f_pid plus one per id; for f_ids {"a","b"} the array has length 3.
		org.apache.commons.httpclient.NameValuePair[] data = new org.apache.commons.httpclient.NameValuePair[f_ids.length + 1];
		data[0] = new org.apache.commons.httpclient.NameValuePair("f_pid", f_pid);
		// Slot i holds id i - 1, so with {"a","b"} the body becomes f_pid, f_ids[]=a, f_ids[]=b.
		for (int i = 1; i < data.length; i++) {
			data[i] = new org.apache.commons.httpclient.NameValuePair("f_ids[]", f_ids[i - 1]);
		}
		// The pairs become the form-encoded body, replacing any body the PostMethod had.
		postMethod.setRequestBody(data);
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");
		// The PostMethod and client are handed to SDKHttpClient.result, whose return value is
		// passed straight back.
		return SDKHttpClient.result(httpClient, postMethod);
	}

	/**
	 * 剪切粘贴
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String cutpaste(String usr_token, String usr_id, String f_pid,
			String f_ids[], String spaceId, String fromSpaceId) {
		// Moves items; besides the target parent it sends the target space and the space the items
		// come from.
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String actionUrl = Constant.NDS_URL + "/fm/cutpaste";
		PostMethod postMethod = SDKHttpClient.postMethod(actionUrl);
		// Three fixed slots come before the ids; for f_ids {"7","9"} the length is 5: f_pid,
		// space_id, f_pid_space_id, f_ids[]=7, f_ids[]=9.
		org.apache.commons.httpclient.NameValuePair[] data = new org.apache.commons.httpclient.NameValuePair[f_ids.length + 3];
		data[0] = new org.apache.commons.httpclient.NameValuePair("f_pid", f_pid);
		data[1] = new org.apache.commons.httpclient.NameValuePair("space_id", spaceId);
		data[2] = new org.apache.commons.httpclient.NameValuePair("f_pid_space_id", fromSpaceId);
		// Index i - 3 maps body slot 3 to f_ids[0], so the ids keep their order.
		for (int i = 3; i < data.length; i++) {
			data[i] = new org.apache.commons.httpclient.NameValuePair("f_ids[]", f_ids[i - 3]);
		}
		postMethod.setRequestBody(data);
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");
		return SDKHttpClient.result(httpClient, postMethod);
	}

	/**
	 * 复制粘贴
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String copypaste(String usr_token, String usr_id, String f_pid,
			String f_ids[], String spaceId, String fromSpaceId) {
		// Overload of copypaste picked when space ids are passed; it builds the same
		// three-plus-ids layout as cutpaste but posts to /fm/copypaste.
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String actionUrl = Constant.NDS_URL + "/fm/copypaste";
		PostMethod postMethod = SDKHttpClient.postMethod(actionUrl);
		org.apache.commons.httpclient.NameValuePair[] data = new org.apache.commons.httpclient.NameValuePair[f_ids.length + 3];
		data[0] = new org.apache.commons.httpclient.NameValuePair("f_pid", f_pid);
		data[1] = new org.apache.commons.httpclient.NameValuePair("space_id", spaceId);
		data[2] = new org.apache.commons.httpclient.NameValuePair("f_pid_space_id", fromSpaceId);
		// As in cutpaste, slot i carries f_ids[i - 3].
		for (int i = 3; i < data.length; i++) {
			data[i] = new org.apache.commons.httpclient.NameValuePair("f_ids[]", f_ids[i - 3]);
		}
		postMethod.setRequestBody(data);
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");
		return SDKHttpClient.result(httpClient, postMethod);
	}

	/**
	 * 删除 f_id
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String rm(String usr_token, String usr_id, String f_ids[]) {
		// Each id becomes its own f_ids[] pair; an empty array produces an empty body but the
		// request is still sent.
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String actionUrl = Constant.NDS_URL + "/fm/rm";
		PostMethod postMethod = SDKHttpClient.postMethod(actionUrl);
		org.apache.commons.httpclient.NameValuePair[] data = new org.apache.commons.httpclient.NameValuePair[f_ids.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = new org.apache.commons.httpclient.NameValuePair("f_ids[]", f_ids[i]);
		}
		postMethod.setRequestBody(data);
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");
		return SDKHttpClient.result(httpClient, postMethod);
	}

	/**
	 * 从垃圾筒删除 f_id
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String del(String usr_token, String usr_id, String f_ids[]) {
		// Same body shape as rm, posted to the trash deletion path instead.
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String actionUrl = Constant.NDS_URL + "/fm/trash/del";
		PostMethod postMethod = SDKHttpClient.postMethod(actionUrl);
		org.apache.commons.httpclient.NameValuePair[] data = new org.apache.commons.httpclient.NameValuePair[f_ids.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = new org.apache.commons.httpclient.NameValuePair("f_ids[]", f_ids[i]);
		}
		postMethod.setRequestBody(data);
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");
		return SDKHttpClient.result(httpClient, postMethod);
	}

	/**
	 * 文件搜索
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String search(String usr_token, String usr_id, String f_pid,
			String f_queryparam, String cursor, String offset, String sid) {

		// type is fixed at "1" and the space id goes out as space_id.
		String actionUrl = Constant.NDS_URL + "/fm/search";
		NameValuePair nv = new BasicNameValuePair("f_pid", f_pid);
		NameValuePair nv1 = new BasicNameValuePair("f_queryparam",
				f_queryparam);
		NameValuePair nv2 = new BasicNameValuePair("cursor", cursor);
		NameValuePair nv3 = new BasicNameValuePair("offset", offset);
		NameValuePair nv4 = new BasicNameValuePair("space_id", sid);
		NameValuePair nv5 = new BasicNameValuePair("type", "1");
		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv, nv1, nv2, nv3,
				nv4, nv5);
	}

	/**
	 * 文件搜索
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String searchFamliy(String usr_token, String usr_id, String f_pid,
			String f_queryparam, String cursor, String offset, String sid) {

		// Sends exactly the same fields as search, including type "1", but to /fm/query.
		String actionUrl = Constant.NDS_URL + "/fm/query";
		NameValuePair nv = new BasicNameValuePair("f_pid", f_pid);
		NameValuePair nv1 = new BasicNameValuePair("f_queryparam",
				f_queryparam);
		NameValuePair nv2 = new BasicNameValuePair("cursor", cursor);
		NameValuePair nv3 = new BasicNameValuePair("offset", offset);
		NameValuePair nv4 = new BasicNameValuePair("space_id", sid);
		NameValuePair nv5 = new BasicNameValuePair("type", "1");
		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv, nv1, nv2, nv3,
				nv4, nv5);
	}

	/**
	 * 当前文件搜索
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String searchcur(String usr_token, String usr_id, String f_pid,
			String f_queryparam, String cursor, String offset, String sid) {

		// Here the space id is sent under the field name sid, not space_id, and no type field is
		// added.
		String actionUrl = Constant.NDS_URL + "/fm/search/current";
		NameValuePair nv = new BasicNameValuePair("f_pid", f_pid);
		NameValuePair nv1 = new BasicNameValuePair("f_queryparam",
				f_queryparam);
		NameValuePair nv2 = new BasicNameValuePair("cursor", cursor);
		NameValuePair nv3 = new BasicNameValuePair("offset", offset);
		NameValuePair nv4 = new BasicNameValuePair("sid", sid);

		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv, nv1, nv2, nv3,
				nv4);
	}

	/**
	 * 文件上传检测
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */

	public String uploadCheck(String usr_token, String usr_id, String f_pid,
			String f_name, String f_size) {
		// The size is passed through as a string; the trailing comma after the third pair is legal
		// Java and adds no element.
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String actionUrl = Constant.NDS_URL + "/fm/upload/verify";
		PostMethod postMethod = SDKHttpClient.postMethod(actionUrl);
		org.apache.commons.httpclient.NameValuePair[] data = { new org.apache.commons.httpclient.NameValuePair("f_pid", f_pid),
				new org.apache.commons.httpclient.NameValuePair("f_name", f_name),
				new org.apache.commons.httpclient.NameValuePair("f_size", f_size), };
		postMethod.setRequestBody(data);
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");
		return SDKHttpClient.result(httpClient, postMethod);
	}

	/**
	 * 获取文件上传状态
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String uploadState(String usr_token, String usr_id, String s_name) {
		// Asks for the state of the upload named by s_name.
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String actionUrl = Constant.NDS_URL + "/fm/upload/state";
		PostMethod postMethod = SDKHttpClient.postMethod(actionUrl);
		org.apache.commons.httpclient.NameValuePair[] data = { new org.apache.commons.httpclient.NameValuePair("s_name", s_name) };
		postMethod.setRequestBody(data);
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");
		return SDKHttpClient.result(httpClient, postMethod);
	}

	/**
	 * 文件上传
	 * 
	 * @param usr_id
	 * @param usr_token
	 * @return
	 */
	public static String upload(String usr_id, String usr_token, String s_name,
			String skip, String src, String f_name, String f_pid)
			throws Exception {
		// Static, so it needs no instance; the MD5 is computed over the whole local file before
		// any network traffic, and a failure there ends the call with an exception.
		File file = new File(src);
		String md5 = Md5CodeUtil.getMd5Code(file);

		// A fresh DefaultHttpClient is created for each call rather than reused.
		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost(Constant.NDS_URL + "/fm/upload");

		// The content charset parameter is set on this request only.
		httppost.getParams().setParameter("http.protocol.content-charset",
				"utf-8");

		File f = new File(src);
		// The file is sent as a multipart part named file; the transfer metadata goes in headers,
		// not in the multipart body.
		FileBody file1 = new FileBody(f);
		MultipartEntity reqEntity = new MultipartEntity();

		reqEntity.addPart("file", file1);
		httppost.setEntity(reqEntity);
		httppost.setHeader("skip", skip);
		httppost.setHeader("s_name", s_name);
		httppost.setHeader("md5", md5);
		httppost.setHeader("f_pid", f_pid);
		// f_name goes through Base64.encode before being placed in its header, while the other
		// header values are sent as given.
		httppost.setHeader("f_name", Base64.encode(f_name));
		httppost.setHeader("usr_id", usr_id);
		httppost.setHeader("usr_token", usr_token);
		httppost.setHeader("client_tag", "2");

		HttpResponse response;
		// execute blocks until the response arrives; network errors leave as exceptions through
		// the throws clause.
		response = httpclient.execute(httppost);

		// The body is read into a string before the status is checked, so res holds the reply for
		// any status code; the check afterwards only decides whether consumeContent is called.
		String res = EntityUtils.toString(response.getEntity());
		if (200 == response.getStatusLine().getStatusCode()) {
			HttpEntity resEntity = response.getEntity();

			if (resEntity != null) {
				resEntity.consumeContent();
			}
		}
		return res;
	}

	public void download(String usr_id, String usr_token, String f_id,
			String src) throws Exception {

		// Mode "rw" opens the file or creates an empty one; its current length is the number of
		// bytes already saved.
		RandomAccessFile oSavedFile = new RandomAccessFile(src, "rw");
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String actionUrl = Constant.NDS_URL + "/fm/download/?f_id=" + f_id;
		// The saved length is sent as f_skip so the download resumes; a file already holding 4096
		// bytes asks the server to skip 4096 bytes, and a new file sends f_skip=0.
		actionUrl += "&f_skip=" + oSavedFile.length();

		// A GET request despite the variable name; the charset parameter applies to this method
		// only.
		GetMethod postMethod = new GetMethod(actionUrl);
		postMethod.getParams().setParameter("http.protocol.content-charset",
				"utf-8");
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");

		try {
			// Bytes are written only on status 200; any other status leaves the file unchanged and
			// the method returns normally.
			if (httpClient.executeMethod(postMethod) == 200) {
				InputStream input = postMethod.getResponseBodyAsStream();
				// 从文件末尾续写
				oSavedFile.seek(oSavedFile.length());
				// A one-byte buffer, so each read copies at most one byte; read returns -1 at end
				// of stream, which ends the loop.
				byte b[] = new byte[1];
				int j = 0;
				while ((j = input.read(b, 0, 1)) > 0) {
					oSavedFile.write(b, 0, j);
				}
			}

		} catch (IOException e) {
			// The IOException is printed and then rethrown, so the caller still sees the failure.
			e.printStackTrace();
			throw e;
		} finally {
			// The finally block releases the connection and closes the file on every path,
			// including the rethrown one.
			postMethod.releaseConnection();
			oSavedFile.close();
		}

	}

	/**
	 * 共享列表
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @param f_id
	 * @return
	 */
	public String openShare(String usr_token, String usr_id, String f_id,
			String cursor, String offset, String shareType) {

		// Lists a shared folder with the fixed sort column and direction also used by open;
		// shareType passes through as its own field.
		String actionUrl = Constant.NDS_URL + "/share/open";
		NameValuePair nv = new BasicNameValuePair("f_id", f_id);
		NameValuePair nv1 = new BasicNameValuePair("cursor", cursor);
		NameValuePair nv2 = new BasicNameValuePair("offset", offset);
		NameValuePair nv3 = new BasicNameValuePair("shareType",
				shareType);
		NameValuePair nv8 = new BasicNameValuePair("sort", Constant.ORDERCOLUMN[0]);
		NameValuePair nv9 = new BasicNameValuePair("sort_direct", Constant.ORDERTYPE[1]);
		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv, nv1, nv2, nv3, nv8, nv9);
	}

	/**
	 * 共享文件夹下创建子文件夹
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String sharemkdir(String usr_token, String usr_id, String f_name,
			String f_pid, String space_id) {

		// Same fields as mkdir, sent to the share path.
		String actionUrl = Constant.NDS_URL + "/share/mkdir";
		NameValuePair nv = new BasicNameValuePair("f_name", f_name);
		NameValuePair nv1 = new BasicNameValuePair("f_pid", f_pid);
		NameValuePair nv2 = new BasicNameValuePair("space_id", space_id);
		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv, nv1, nv2);
	}

	/**
	 * 重命名
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String sharerename(String usr_token, String usr_id, String f_name,
			String f_id) {

		// Same fields as rename, sent to the share path.
		String actionUrl = Constant.NDS_URL + "/share/rename";
		NameValuePair nv = new BasicNameValuePair("f_name", f_name);
		NameValuePair nv1 = new BasicNameValuePair("f_id", f_id);

		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv, nv1);
	}

	/**
	 * Posts free-text feedback as the single advice field.
	 */
	public String advice(String usr_token, String usr_id, String advice) {

		String actionUrl = Constant.NDS_URL + "/advice";
		NameValuePair nv = new BasicNameValuePair("advice", advice);

		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv);
	}

	/**
	 * 删除 f_id
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String sharerm(String usr_token, String usr_id, String f_ids[]) {
		// Same repeated f_ids[] body as rm, posted to the share removal path.
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String actionUrl = Constant.NDS_URL + "/share/rm";
		PostMethod postMethod = SDKHttpClient.postMethod(actionUrl);
		org.apache.commons.httpclient.NameValuePair[] data = new org.apache.commons.httpclient.NameValuePair[f_ids.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = new org.apache.commons.httpclient.NameValuePair("f_ids[]", f_ids[i]);
		}
		postMethod.setRequestBody(data);
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");
		return SDKHttpClient.result(httpClient, postMethod);
	}

	/**
	 * 共享文件搜索
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String sharesearch(String usr_token, String usr_id, String f_pid,
			String f_queryparam, String cursor, String offset, String shareType) {

		// Like search but with shareType in place of space_id and type.
		String actionUrl = Constant.NDS_URL + "/share/search";
		NameValuePair nv = new BasicNameValuePair("f_pid", f_pid);
		NameValuePair nv1 = new BasicNameValuePair("f_queryparam",
				f_queryparam);
		NameValuePair nv2 = new BasicNameValuePair("cursor", cursor);
		NameValuePair nv3 = new BasicNameValuePair("offset", offset);
		NameValuePair nv4 = new BasicNameValuePair("shareType",
				shareType);
		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv, nv1, nv2, nv3,
				nv4);
	}

	/**
	 * 复制粘贴
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String sharecopypaste(String usr_token, String usr_id, String f_pid,
			String f_ids[]) {
		// Same f_pid-then-ids layout as the two-argument copypaste, posted to the share path.
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String actionUrl = Constant.NDS_URL + "/share/copypaste";
		PostMethod postMethod = SDKHttpClient.postMethod(actionUrl);
		org.apache.commons.httpclient.NameValuePair[] data = new org.apache.commons.httpclient.NameValuePair[f_ids.length + 1];
		data[0] = new org.apache.commons.httpclient.NameValuePair("f_pid", f_pid);
		for (int i = 1; i < data.length; i++) {
			data[i] = new org.apache.commons.httpclient.NameValuePair("f_ids[]", f_ids[i - 1]);
		}
		postMethod.setRequestBody(data);
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");
		return SDKHttpClient.result(httpClient, postMethod);
	}

	/**
	 * Puts isAutoShare in slot 0 and the ids after it, so f_ids {"5"} yields isAutoShare,
	 * f_ids[]=5.
	 */
	public String setAutoShare(String usr_token, String usr_id,
			String isAutoShare, String f_ids[]) {
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String actionUrl = Constant.NDS_URL + "/share/auto_share";
		PostMethod postMethod = SDKHttpClient.postMethod(actionUrl);
		org.apache.commons.httpclient.NameValuePair[] data = new org.apache.commons.httpclient.NameValuePair[f_ids.length + 1];
		data[0] = new org.apache.commons.httpclient.NameValuePair("isAutoShare", isAutoShare);
		for (int i = 1; i < data.length; i++) {
			data[i] = new org.apache.commons.httpclient.NameValuePair("f_ids[]", f_ids[i - 1]);
		}
		postMethod.setRequestBody(data);
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");
		return SDKHttpClient.result(httpClient, postMethod);
	}

	/**
	 * 剪切粘贴
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @return
	 */
	public String sharecutpaste(String usr_token, String usr_id, String f_pid,
			String f_ids[], String spaceId) {
		// Two fixed slots come first, so slot i carries f_ids[i - 2]; for two ids the array has
		// length 4.
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String actionUrl = Constant.NDS_URL + "/share/cutpaste";
		PostMethod postMethod = SDKHttpClient.postMethod(actionUrl);
		org.apache.commons.httpclient.NameValuePair[] data = new org.apache.commons.httpclient.NameValuePair[f_ids.length + 2];
		data[0] = new org.apache.commons.httpclient.NameValuePair("f_pid", f_pid);
		data[1] = new org.apache.commons.httpclient.NameValuePair("space_id", spaceId);
		for (int i = 2; i < data.length; i++) {
			data[i] = new org.apache.commons.httpclient.NameValuePair("f_ids[]", f_ids[i - 2]);
		}
		postMethod.setRequestBody(data);
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");
		return SDKHttpClient.result(httpClient, postMethod);
	}

	/*
	 * 消息
	 */

	/**
	 * 消息列表
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @param cursor
	 *            位置
	 * @param offset
	 *            读取偏移量
	 * @param msg_type
	 *            消息类型
	 * @return
	 */
	public String getSMsgs(String usr_token, String usr_id, int cursor,
			int offset, String msg_type) {

		// unread is always "-1", and the int cursor and offset are turned into decimal strings, so
		// cursor 0 and offset 20 are sent as "0" and "20".
		String actionUrl = Constant.NDS_URL + "/msgs";
		NameValuePair nv = new BasicNameValuePair("unread", "-1");
		NameValuePair nv1 = new BasicNameValuePair("msg_type", msg_type);
		NameValuePair nv2 = new BasicNameValuePair("cursor",
				String.valueOf(cursor));
		NameValuePair nv3 = new BasicNameValuePair("offset",
				String.valueOf(offset));
		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };

		return CustomerHttpClient.post(actionUrl, headers, nv, nv1, nv2, nv3);
	}

	/**
	 * 删除消息
	 * 
	 * @param usr_token
	 * @param usr_id
	 * @param msg_ids
	 * @return
	 */
	public String removeMsg(String usr_token, String usr_id, String msg_ids) {

		// Deletes messages by posting the message ids.
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String actionUrl = Constant.NDS_URL + "/msg/del";
		PostMethod postMethod = SDKHttpClient.postMethod(actionUrl);
		// Only one msg_ids[] entry is sent, carrying the whole msg_ids string as it was passed.
		org.apache.commons.httpclient.NameValuePair[] data = { new org.apache.commons.httpclient.NameValuePair("msg_ids[]", msg_ids) };
		postMethod.setRequestBody(data);
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");
		return SDKHttpClient.result(httpClient, postMethod);
	}

	/**
	 * 文件上传
	 * 
	 * @param usr_id
	 * @param usr_token
	 * @return
	 */
	public static Map uploadTo(String usr_id, String usr_token, String s_name,
			String skip, String src, String fpath, String f_name, String f_pid,final DefaultHttpClient httpclient)
			throws Exception {
		// The MD5 header is computed from the file at src, while the multipart part further down
		// is read from fpath.
		File file = new File(src);
		String md5 = Md5CodeUtil.getMd5Code(file);

		HttpPost httppost = new HttpPost(Constant.NDS_URL + "/fm/upload");

		// The content charset is set on this request, and on the following line the 30000 ms
		// connection timeout is written into the caller's client, where it stays for later
		// requests made with that client.
		httppost.getParams().setParameter("http.protocol.content-charset",
				"utf-8");
		// 设置连接超时时间
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, REQUEST_TIMEOUT);     
		
		// fpath, not src, supplies the bytes that are sent.
		File f = new File(fpath);
		FileBody file1 = new FileBody(f);
		MultipartEntity reqEntity = new MultipartEntity();

		reqEntity.addPart("file", file1);
		httppost.setEntity(reqEntity);
		httppost.setHeader("skip", skip);
		httppost.setHeader("s_name", s_name);
		httppost.setHeader("md5", md5);
		httppost.setHeader("f_pid", f_pid);
		httppost.setHeader("f_name", Base64.encode(f_name));
		httppost.setHeader("usr_id", usr_id);
		httppost.setHeader("usr_token", usr_token);
		httppost.setHeader("client_tag", "2");
		// Adds a charset header with the UTF-8 name on top of the header set that upload also
		// sends.
		httppost.addHeader("charset", HTTP.UTF_8);


		// The returned map holds the reply text under "res" and the same client that was passed in
		// under "httppost".
		Map map = new HashMap();
		HttpResponse response;
		if(httppost!=null){
			response = httpclient.execute(httppost);
			// As in upload, the body is read before the status check, so "res" is set whatever the
			// status code.
			String res = EntityUtils.toString(response.getEntity());

			if (200 == response.getStatusLine().getStatusCode()) {
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					resEntity.consumeContent();
				}
			}
			map.put("res", res);
			map.put("httppost", httpclient);
		}

		return map;
	}

	/**
	 * 图片预览接口
	 * @param usr_id
	 * @param usr_token
	 * @param f_id
	 * @param length
	 * @return
	 * @throws Exception
	 */
	public GetMethod downloadToImage(String usr_id, String usr_token, String f_id,
			String length) throws Exception {

		Map map = new HashMap();
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		// The file id is passed through Base64.encode and sent as target in the query string,
		// whereas downloadTo sends f_id as given.
		String actionUrl = Constant.NDS_URL + "/fm/download/preview/?target="
				+ Base64.encode(f_id);
		// The GetMethod comes from SDKHttpClient.getMethod; the headers added below are set on
		// that object.
		GetMethod postMethod = SDKHttpClient.getMethod(actionUrl);
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");
		String lll = actionUrl + "f_id=" + f_id + " uid=" + usr_id;
		Log.w("httpclientContent", lll);
		// On status 200 the GetMethod is returned still open so the caller can read the body, and
		// the caller then has to call releaseConnection; on any other status or an IOException the
		// connection is released here and null is returned.
		try {
			// 请求失败时释放连接并返回 null
			if (httpClient.executeMethod(postMethod) != 200) {
				postMethod.releaseConnection();
				postMethod = null;
			}

		} catch (IOException e) {
			e.printStackTrace();
			postMethod.releaseConnection();
			postMethod = null;
		}

		return postMethod;
	}

	/**
	 * 文件下载
	 * 
	 * @param usr_id
	 * @param usr_token
	 * @return
	 */
	public GetMethod downloadTo(String usr_id, String usr_token, String f_id,
			String length) throws Exception {

		// length is the count of bytes the caller already holds and goes straight into f_skip;
		// passing "0" requests the whole file.
		Map map = new HashMap();
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String actionUrl = Constant.NDS_URL + "/fm/download/?f_id=" + f_id;
		actionUrl += "&f_skip=" + length;

		GetMethod postMethod = SDKHttpClient.getMethod(actionUrl);
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");
		// Same contract as downloadToImage: an open GetMethod on status 200, otherwise null after
		// the connection is released.
		try {
			// 请求失败时释放连接并返回 null
			if (httpClient.executeMethod(postMethod) != 200) {
				postMethod.releaseConnection();
				postMethod = null;
			}

		} catch (IOException e) {
			e.printStackTrace();
			postMethod.releaseConnection();
			postMethod = null;
		}

		return postMethod;
	}

	/**
	 * 
	 * @param f_pid
	 *            //图片文件夹id
	 * @param cursor
	 *            /分页起点
	 * @param offset
	 *            /分页长度
	 * @param usr_id
	 * @param usr_token
	 * @param type
	 *            //图片分类类型
	 * @return
	 */

	public String getPicFile(String f_pid, String cursor, String offset,
			String usr_id, String usr_token, String type) {

		// The folder id is sent under f_id, not f_pid, and type is sent as category.
		String actionUrl = Constant.NDS_URL + "/fm/category_file";

		NameValuePair nv = new BasicNameValuePair("f_id", f_pid);
		NameValuePair nv1 = new BasicNameValuePair("cursor", cursor);
		NameValuePair nv2 = new BasicNameValuePair("offset", offset);
		NameValuePair nv4 = new BasicNameValuePair("category", type);

		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv, nv1, nv2, nv4);

	}

	/**
	 * 
	 * @param cursor
	 *            分页起点
	 * @param offset
	 *            分页长度
	 * @param usr_id
	 * @param usr_token
	 * @param type
	 *            图片分类类型
	 * @return
	 */

	public String getPicDir(String cursor, String offset, String usr_id,
			String usr_token, String space_id, String type) {

		// Pages through folders of a category within a space; type goes out as category.
		String actionUrl = Constant.NDS_URL + "/fm/category_dir";

		NameValuePair nv1 = new BasicNameValuePair("cursor", cursor);
		NameValuePair nv2 = new BasicNameValuePair("offset", offset);
		NameValuePair nv3 = new BasicNameValuePair("space_id", space_id);
		NameValuePair nv4 = new BasicNameValuePair("category", type);

		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv1, nv2,nv3,nv4);

	}

	/**
	 * Sends bytes start to end of the stream by PUT and returns the first line of the reply, or
	 * null on any exception or empty reply; it reads and closes in but does not rewind it.
	 */
	public static String uploadNew(String usr_id, String usr_token,
			InputStream in, long start, long end, String s_name) {
		String res = null;
		HttpURLConnection conn = null;
		OutputStream out = null;
		BufferedReader reader = null;

		try {
			URL url = new URL(Constant.NDS_URL + "/fm/upload/new");
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// PUT is chosen explicitly; setDoOutput(true) above is what allows a request body to
			// be written.
			conn.setRequestMethod("PUT");
			conn.setRequestProperty("usr_id", usr_id);
			conn.setRequestProperty("usr_token", usr_token);
			conn.setRequestProperty("client_tag", "2");
			// The range travels as a header; start 0 and end 2500 give Range: bytes=0-2500.
			conn.setRequestProperty("Range", "bytes" + '=' + start + '-' + end);
			conn.setRequestProperty("s_name", s_name);
			conn.setRequestProperty("connection", "Keep-Alive");
			// Plain request headers; usr_id, usr_token and s_name name the user and the upload
			// being written.
			conn.setRequestProperty("Charsert", "UTF-8");

			out = new DataOutputStream(conn.getOutputStream());

			int bytes = 0;
			int totalbytes = 0;
			byte[] bufferOut = new byte[1024];
			// Moves past the first start bytes so that the body begins at the range start.
			in.skip(start);
			// Reads in 1024-byte blocks and stops after end - start bytes; with start 0 and end
			// 2500 it writes 1024, then 1024, and then the third read brings the total to 3072.
			while ((bytes = in.read(bufferOut)) != -1) {
				totalbytes += bytes;
				// Once the total passes end - start, only the part up to the limit is written:
				// 1024 - (3072 - 2500) = 452 bytes, so 2048 + 452 = 2500 in all; if the total
				// lands exactly on the limit, the next read writes 0 bytes and stops.
				if (totalbytes > (end - start)) {
					out.write(bufferOut, 0, (int) (bytes - (totalbytes - (end - start))));
					break;
				}
				out.write(bufferOut, 0, bytes);
			}
			// The caller's stream is closed here only when the body was sent; if an exception
			// occurs first, it stays open.
			in.close();
			out.flush();
			out.close();

			// Obtaining the input stream waits for the server's response to the body written
			// above.
			reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));

			// Only the first line of the reply is kept; any further lines are ignored.
			res = reader.readLine();

			if (res != null) {
				return res;
			}
		} catch (Exception e) {
			// Any exception is printed and swallowed, so the method then returns null instead of
			// throwing.
			e.printStackTrace();
		} finally {
			// out may already be closed and reader may be null; closeQuietly handles both, and
			// disconnect drops the connection.
			closeQuietly(out);
			closeQuietly(reader);
			if (conn != null) {
				conn.disconnect();
			}
		}
		return res;
	}

	/**
	 * Ignores null and prints an IOException from close instead of throwing it, so cleanup in a
	 * finally block cannot replace an earlier outcome.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the file metadata for the upload named by s_name: target folder, name, MD5, image
	 * details and space.
	 */
	public String uploadCommit(String usr_id, String usr_token, String f_pid,
			String f_name, String s_name, String f_md5, String img_device,
			String img_size, String img_createtime, String spaceid) {
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String actionUrl = Constant.NDS_URL + "/fm/upload/new/commit";
		PostMethod postMethod = SDKHttpClient.postMethod(actionUrl);

		org.apache.commons.httpclient.NameValuePair[] data = { new org.apache.commons.httpclient.NameValuePair("f_name", f_name),
				new org.apache.commons.httpclient.NameValuePair("f_pid", f_pid),
				new org.apache.commons.httpclient.NameValuePair("s_name", s_name),
				new org.apache.commons.httpclient.NameValuePair("f_md5", f_md5),
				new org.apache.commons.httpclient.NameValuePair("img_device", img_device),
				new org.apache.commons.httpclient.NameValuePair("img_size", img_size),
				new org.apache.commons.httpclient.NameValuePair("img_createtime", img_createtime),
				new org.apache.commons.httpclient.NameValuePair("space_id", spaceid), };
		// Sets the body encoding to UTF-8, so non-ASCII values such as file names are encoded as
		// UTF-8 bytes.
		postMethod.getParams().setContentCharset("UTF-8");
		postMethod.setRequestBody(data);
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");

		String res = null;

		try {
			// The body is read only on status 200; any other status or an IOException leaves res
			// null.
			if (httpClient.executeMethod(postMethod) == 200) {
				res = postMethod.getResponseBodyAsString();

			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	public String getNewPic(String usr_id, String usr_token, String f_pid,
			String spaceid) {
		// Posts the folder and space ids to /fm/newpic.
		String actionUrl = Constant.NDS_URL + "/fm/newpic";

		NameValuePair nv2 = new BasicNameValuePair("f_pid", f_pid);
		NameValuePair nv3 = new BasicNameValuePair("space_id", spaceid);

		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };

		return CustomerHttpClient.post(actionUrl, headers, nv2, nv3);

	}

	/**
	 * Checks a planned upload before it starts, with size and MD5; share_oid only selects which
	 * path to post to.
	 */
	public String uploadCheckNew(String usr_token, String usr_id, String f_pid,
			String f_name, String f_size, String f_md5, String share_oid,
			String spaceid) {
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		// share_oid "0" or "3" selects /fm/upload/new/verify; any other value, including null,
		// selects the share path, since "0".equals(null) is false.
		String actionUrl = null;
		// 类型 "0" 和 "3" 走普通文件接口，其余走共享接口
		if ("0".equals(share_oid) || "3".equals(share_oid)) {
			actionUrl = Constant.NDS_URL + "/fm/upload/new/verify";
		} else {
			actionUrl = Constant.NDS_URL + "/share/upload/new/verify";
		}
		PostMethod postMethod = SDKHttpClient.postMethod(actionUrl);
		org.apache.commons.httpclient.NameValuePair[] data = { new org.apache.commons.httpclient.NameValuePair("f_pid", f_pid),
				new org.apache.commons.httpclient.NameValuePair("f_name", f_name),
				new org.apache.commons.httpclient.NameValuePair("f_size", f_size),
				new org.apache.commons.httpclient.NameValuePair("f_md5", f_md5),
				new org.apache.commons.httpclient.NameValuePair("space_id", spaceid) };
		postMethod.setRequestBody(data);
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");
		return SDKHttpClient.result(httpClient, postMethod);
	}

	/**
	 * 添加共享
	 * 
	 * @param usr_id
	 * @param usr_token
	 * @param friendId
	 * @param fId
	 * @return
	 */
	public String addShare(String usr_id, String usr_token, String friendId,
			String fId) {
		// Sends friend_id and f_id to add a share invitation; removeShare posts the same two
		// fields to the remove path.
		String actionUrl = Constant.NDS_URL + "/share/invitation/add";
		NameValuePair nv1 = new BasicNameValuePair("friend_id", friendId);
		NameValuePair nv2 = new BasicNameValuePair("f_id", fId);

		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv1, nv2);
	}
	/**
	 * Moves items using the field names pId and fIds[], unlike the f_pid and f_ids[] used by
	 * cutpaste; the ids start at slot 2, after pId and space_id.
	 */
	public String cutTo(String usr_id, String usr_token, String f_pid,
						String f_ids[], String spaceId) {
		HttpClient httpClient = SDKHttpClient.getHttpClient();
		String actionUrl = Constant.NDS_URL + "/fm/cutTo";
		PostMethod postMethod = SDKHttpClient.postMethod(actionUrl);
		org.apache.commons.httpclient.NameValuePair[] data = new org.apache.commons.httpclient.NameValuePair[f_ids.length + 2];
		data[0] = new org.apache.commons.httpclient.NameValuePair("pId", f_pid);
		data[1] = new org.apache.commons.httpclient.NameValuePair("space_id", spaceId);

		for (int i = 2; i < data.length; i++) {
			data[i] = new org.apache.commons.httpclient.NameValuePair("fIds[]", f_ids[i - 2]);
		}
		postMethod.setRequestBody(data);
		postMethod.setRequestHeader("usr_id", usr_id);
		postMethod.setRequestHeader("usr_token", usr_token);
		postMethod.setRequestHeader("client_tag", "2");
		return SDKHttpClient.result(httpClient, postMethod);
	}
	/**
	 * 删除共享
	 * 
	 * @param usr_id
	 * @param usr_token
	 * @param friendId
	 * @param fId
	 * @return
	 */
	public String removeShare(String usr_id, String usr_token, String friendId,
			String fId) {
		// Same two fields as addShare, posted to the invitation remove path.
		String actionUrl = Constant.NDS_URL + "/share/invitation/remove";
		NameValuePair nv1 = new BasicNameValuePair("friend_id", friendId);
		NameValuePair nv2 = new BasicNameValuePair("f_id", fId);

		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", usr_id),
				new BasicHeader("usr_token", usr_token) };
		return CustomerHttpClient.post(actionUrl, headers, nv1, nv2);
	}

	/**
	 * 获取相册列表
	 * 
	 * @param uid
	 * @param token
	 * @param spaceid
	 * @return
	 */
	public String getFamliyList(String uid, String token, String spaceid) {
		// Logs the path and ids, then posts only space_id.
		String actionUrl = Constant.NDS_URL + "/family/lists";

		String lll = actionUrl + " spaceid=" + spaceid + " uid=" + uid;
		Log.w("httpclientContent", lll);

		NameValuePair nv1 = new BasicNameValuePair("space_id", spaceid);

		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", uid),
				new BasicHeader("usr_token", token) };
		return CustomerHttpClient.post(actionUrl, headers, nv1);

	}

	/**
	 * 获取有图相册
	 * 
	 * @param uid
	 * @param token
	 * @param spaceid
	 * @return
	 */
	public String getFamliyPhotoList(String uid, String token, String spaceid) {
		// Same request shape as getFamliyList, posted to /fm/timeline.
		String actionUrl = Constant.NDS_URL + "/fm/timeline";

		String lll = actionUrl + " spaceid=" + spaceid + " uid=" + uid;
		Log.w("httpclientContent", lll);

		NameValuePair nv1 = new BasicNameValuePair("space_id", spaceid);

		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", uid),
				new BasicHeader("usr_token", token) };
		return CustomerHttpClient.post(actionUrl, headers, nv1);

	}

	/**
	 * 获取有图相册明细
	 * 
	 * @param uid
	 * @param token
	 * @param spaceid
	 * @return
	 */
	public String getFamliyPhotosList(String uid, String token, String spaceid,
			String express) {
		// cursor and offset are fixed at "-1"; express comes from the caller and passes through
		// unchanged.
		String actionUrl = Constant.NDS_URL + "/fm/timeImage";

		String lll = actionUrl + " spaceid=" + spaceid + " uid=" + uid;
		Log.w("httpclientContent", lll);

		NameValuePair nv1 = new BasicNameValuePair("space_id", spaceid);
		NameValuePair nv2 = new BasicNameValuePair("express", express);
		NameValuePair nv3 = new BasicNameValuePair("cursor", "-1");
		NameValuePair nv4 = new BasicNameValuePair("offset", "-1");

		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", uid),
				new BasicHeader("usr_token", token) };
		return CustomerHttpClient
				.post(actionUrl, headers, nv1, nv2, nv3, nv4);

	}

	/**
	 * 获取无图相册明细
	 * 
	 * @param uid
	 * @param token
	 * @param spaceid
	 * @return
	 */
	public String getFamliyNotTimePhotosList(String uid, String token,
			String spaceid) {
		// Same fixed "-1" cursor and offset as getFamliyPhotosList, but without an express field.
		String actionUrl = Constant.NDS_URL + "/fm/notTimeImage";
		NameValuePair nv1 = new BasicNameValuePair("space_id", spaceid);
		NameValuePair nv2 = new BasicNameValuePair("cursor", "-1");
		NameValuePair nv3 = new BasicNameValuePair("offset", "-1");

		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", uid),
				new BasicHeader("usr_token", token) };
		return CustomerHttpClient.post(actionUrl, headers, nv1, nv2, nv3);

	}

	/**
	 * Posts to /account/bindinfo with no body, as bindinfo does, but writes the path and user id
	 * to the warn log first.
	 */
	public String getMailbind(String uid, String token) {

		String actionUrl = Constant.NDS_URL + "/account/bindinfo";
		String lll = actionUrl + " uid=" + uid;
		Log.w("httpclientContent", lll);

		Header[] headers = { new BasicHeader("client_tag", "2"),
				new BasicHeader("usr_id", uid),
				new BasicHeader("usr_token", token) };

		return CustomerHttpClient.post(actionUrl, headers);

	}
}
