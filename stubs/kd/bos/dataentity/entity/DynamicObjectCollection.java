/*
 * Stand-in for the host platform's collection of entities (query rows or entry rows).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(new DynamicObjectType("entry"));
        add(row);
        return row;
    }
}
