package com.belteza.api.data;

import com.belteza.api.data.management.DBNode;

/**
 * Stand-in for the host application's handler service: it makes the objects of one kind.
 */
public interface DataObjectHandlerInterface {
    DataObject createObjectDBNode(DBNode node);

    boolean supports(DataObject object);

    boolean isWorldWindOnly();
}
