/*
 * Builds Commons HttpClient clients and GET or POST methods with shared timeout, UTF-8 content
 * charset and default retry settings, then runs a method and turns its response body into a
 * string. Callers get a client from getHttpClient and a method from postMethod or getMethod, add
 * body and headers, then pass both to result or getResult. Those run the request and, in every
 * case, release the connection and close idle connections before returning.
 */
package jaltaDor.com.nds;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/** 
 * 基于http协议的请求类
 */
public class SDKHttpClient {
	
	private static final String CHARSET = "UTF-8";
	/**
	 * In milliseconds: 30 * 1000 = 30000, a 30 second limit for opening a connection.
	 */
	private static final int REQUEST_TIMEOUT = 30*1000 ;  
	/**
	 * In milliseconds: 120 * 1000 = 120000, so reading a response may wait up to two minutes for
	 * data.
	 */
	private static final int SO_TIMEOUT = 120*1000;  
  
	/** 
	 * 功能：构造一个http请求对象
	 * @return HttpClient
	 */
	public static HttpClient getHttpClient() {
		// A new client with its own connection manager is built on each call, so the
		// idle-connection cleanup in result and getResult touches only that client.
		HttpClient httpclient = new HttpClient();  
		httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(REQUEST_TIMEOUT);  
		return httpclient ;
	}
	
	/** 
	 * 功能：构造一个post请求对象
	 * @return PostMethod
	 */
	public static PostMethod postMethod(String url) {
		PostMethod postMethod = new PostMethod(url);
		/*设置的是请求被传输时使用的字符集编码。在此处设置的字符集编码将会被用来对请求进行编码和添加相应的URIEncoding头。
		那么每次请求都必须为请求添加Content-Type头，然后再为这个Content-Type头添加charset的属性。随着http请求的发送，请求中能够包含相应的编码信息了。
		http content-chartset的默认值ISO-8859-1.*/
		postMethod.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET,"utf-8");
       //设置流读取数据时的超时时间
       postMethod.getParams().setParameter(HttpMethodParams.SO_TIMEOUT,SO_TIMEOUT);
		// 改用默认重试策略
		postMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,new DefaultHttpMethodRetryHandler());
		return postMethod;
	}
	
	
	/** 
	 * 功能：构造一个get请求对象
	 * @return GetMethod
	 */
	public static GetMethod getMethod(String url) {
		GetMethod getMethod = new GetMethod(url);    
		/*设置的是请求被传输时使用的字符集编码。在此处设置的字符集编码将会被用来对请求进行编码和添加相应的URIEncoding头。
		那么每次请求都必须为请求添加Content-Type头，然后再为这个Content-Type头添加charset的属性。随着http请求的发送，请求中能够包含相应的编码信息了。
		http content-chartset的默认值ISO-8859-1.*/
		getMethod.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET,"utf-8");
       //设置流读取数据时的超时时间
       getMethod.getParams().setParameter(HttpMethodParams.SO_TIMEOUT,SO_TIMEOUT);
 		// 改用默认重试策略
 		getMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,new DefaultHttpMethodRetryHandler());
		return getMethod;
	}
	
	public static String result(HttpClient httpClient, PostMethod postMethod) {
		String res = null;
		InputStream in = null;
		try {
			// Only a 200 status opens the body stream; any other status leaves in null, and it is
			// still handed to getData.
			if(httpClient.executeMethod(postMethod) == 200) {
				in = postMethod.getResponseBodyAsStream(); 
				}
			res = CustomerHttpClient.getData(in);
		} catch (Exception e) {
			// A failure while executing or reading is only printed, so the caller gets null
			// instead of an exception.
			e.printStackTrace();
		} finally {
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Runs after the stream is closed, whether or not the request succeeded.
			postMethod.releaseConnection();
			//关闭空闲的连接
			httpClient.getHttpConnectionManager().closeIdleConnections(0);
		}
		return res ;
	}
	
	/**
	 * Same steps as result, for a GET method.
	 */
	public static String getResult(HttpClient httpClient,  GetMethod getMethod) {
		String res = null;
		InputStream in = null;
		try {
			if(httpClient.executeMethod(getMethod) == 200) {
				in = getMethod.getResponseBodyAsStream();
				}
			res = CustomerHttpClient.getData(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			getMethod.releaseConnection();
			//关闭空闲的连接
			httpClient.getHttpConnectionManager().closeIdleConnections(0);
		}
		return res ;
	}
	
}
