package com.l2fprod.common.demo;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.beans.BeanInfo;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Stand-in for l2fprod's demo binder of a bean to a property sheet, on the served sheet: shows the
 * given BeanInfo's properties with the bean's values, and writes each edit back through the
 * bean's setter.
 */
public class BeanBinder {
    public BeanBinder(final Object bean, PropertySheetPanel sheet, BeanInfo info) {
        sheet.setProperties(info.getPropertyDescriptors());
        sheet.readFromObject(bean);
        sheet.addPropertySheetChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                ((Property) evt.getSource()).writeToObject(bean);
            }
        });
    }
}
