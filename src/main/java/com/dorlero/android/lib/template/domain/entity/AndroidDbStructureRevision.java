package com.dorlero.android.lib.template.domain.entity;

/**
 * One change to the app's database structure: the SQL to run, its revision number, and whether a
 * failure of it may be passed over.
 */
public class AndroidDbStructureRevision {

    private int revision;

    private String sql;

    private boolean ignorable;

    public int getRevision() {
        return revision;
    }

    public String getSql() {
        return sql;
    }

    public boolean isIgnorable() {
        return ignorable;
    }
}
