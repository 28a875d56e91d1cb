package com.m123.chat.android.library.bean;

import java.util.Objects;

/**
 * A subdivision of a country. Shown by its label (lists use toString); two departments are equal
 * when their identifiers are.
 */
public class Department {

    private String identifier = null;
    private String label = null;

    public Department() {
    }

    public Department(String identifier, String label) {
        this.identifier = identifier;
        this.label = label;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Department && Objects.equals(((Department) o).identifier, identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(identifier);
    }

    @Override
    public String toString() {
        return label;
    }
}
