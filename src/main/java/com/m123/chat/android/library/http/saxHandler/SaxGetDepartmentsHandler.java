/*
 * Builds a list of Department objects, one per departments element. The opening departments tag
 * starts a new Department, each element closing inside it is passed to the inherited
 * setDepartmentAttributes, and the closing tag appends the department and clears it. Other
 * elements only receive a text buffer.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Department;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetDepartmentsHandler extends SaxHandler {

    private final ArrayList<Department> departments = new ArrayList<>();

    private Department department = null;

    /**
     * Returns the handler's own list, empty when no departments element appeared.
     */
    public ArrayList<Department> getDepartments() {
        return departments;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName,
            final Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("departments")) {
            department = new Department();
        } else {
            buffer = new StringBuffer();
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Outside a departments element the field is null and closing leaf tags are ignored.
        if (department != null) {
            setDepartmentAttributes(department, localName);
        }
        if (localName.equalsIgnoreCase("departments")) {
            departments.add(department);
            department = null;
        }
        buffer = null;
    }

}
