// Stand-in for the EPUB renderer SDK (com.syrevan.epub), which is not served: form fields for a url-encoded POST.
package com.syrevan.epub;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FormParams {
	private final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

	public void add(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	public List<NameValuePair> getParams() {
		return params;
	}
}
