package com.belteza.api.ui;

import com.l2fprod.common.beans.editor.ColorPropertyEditor;

/**
 * Stand-in for the host application's colour editor: l2fprod's colour editor.
 */
public class BeltezaColourPropertyEditor extends ColorPropertyEditor {
}
