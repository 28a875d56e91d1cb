/*
 * Requests the departments of one country and keeps them as an ArrayList of Department beans. The
 * country argument is sent with the request, and a department SAX handler receives the XML.
 * afterParsing then replaces the initial list with the one the handler built.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetDepartmentsHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetDepartments extends ChatRequest {

	private static final String HTTP_FUNCTION = "country/departments";

	/**
	 * Empty rather than null, so getDepartments yields an empty list until afterParsing replaces
	 * it.
	 */
	private ArrayList<Department> departments = new ArrayList<Department>();
	private SaxGetDepartmentsHandler saxHandler;

	public GetDepartments(final String configurationId, final String country) {
		super(null, HTTP_FUNCTION, configurationId);
		saxHandler = new SaxGetDepartmentsHandler();

		addArguments("country", country);
	}

	protected void beforeParsing(XMLReader rd) {
		rd.setContentHandler(saxHandler);
	}

	protected void afterParsing() {
		departments = saxHandler.getDepartments();
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	public ArrayList<Department> getDepartments() {
		return departments;
	}
}
