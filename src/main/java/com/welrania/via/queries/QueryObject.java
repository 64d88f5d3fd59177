package com.welrania.via.queries;

/**
 * Represents an object which can be queried. By implementing this interface you
 * can specify which objects can be selected and acted upon.
 * 
 */
public interface QueryObject {

  /**
   * This name is used as the menu heading in QueryButton.
   */
  String getName();

}
