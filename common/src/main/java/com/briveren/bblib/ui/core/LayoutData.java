package com.briveren.bblib.ui.core;

import com.briveren.bblib.ui.geom.Align;
import com.briveren.bblib.ui.geom.Anchor;
import com.briveren.bblib.ui.geom.Insets;

/**
 * What a child asks of its parent's layout. Each layout reads only its own keys: linear layouts
 * weight, fill, width, height, margin and cross alignment; grids and tables the cell, span, anchor,
 * fill, size and margin; flows the line break, size and margin; anchor layouts the anchor, offset,
 * size and fill. The setters change this object and return it.
 */
public final class LayoutData {
    private Anchor anchor = Anchor.TOP_LEFT;
    private int offsetX;
    private int offsetY;
    // Fractions of the content size; negative means unset.
    private float relativeX = -1f;
    private float relativeY = -1f;
    private float relativeW = -1f;
    private float relativeH = -1f;
    private int fixedW = -1;
    private int fixedH = -1;
    private float weight;
    private boolean fill;
    private Align crossAlign = Align.START;
    private Insets margin = Insets.NONE;
    private int column = -1;
    private int row = -1;
    private int columnSpan = 1;
    private int rowSpan = 1;
    private boolean lineBreak;

    private LayoutData() {
    }

    public static LayoutData create() {
        return new LayoutData();
    }

    /** A share of a linear layout's spare main-axis space. */
    public static LayoutData weighted(float weight) {
        return create().weight(weight);
    }

    /** Stretched across the space the layout gives it. */
    public static LayoutData filled() {
        return create().fill(true);
    }

    public static LayoutData anchored(Anchor anchor) {
        LayoutData data = create();
        data.anchor = anchor;
        return data;
    }

    public LayoutData width(int width) {
        this.fixedW = width;
        return this;
    }

    public LayoutData height(int height) {
        this.fixedH = height;
        return this;
    }

    public LayoutData size(int width, int height) {
        return width(width).height(height);
    }

    public LayoutData fill(boolean fill) {
        this.fill = fill;
        return this;
    }

    public LayoutData margin(Insets margin) {
        this.margin = margin;
        return this;
    }

    public LayoutData offset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
        return this;
    }

    public LayoutData weight(float weight) {
        this.weight = weight;
        return this;
    }

    public LayoutData crossAlign(Align align) {
        this.crossAlign = align;
        return this;
    }

    public LayoutData at(int column, int row) {
        this.column = column;
        this.row = row;
        return this;
    }

    public LayoutData span(int columns, int rows) {
        this.columnSpan = columns;
        this.rowSpan = rows;
        return this;
    }

    /** In a flow, the child starts a new row. */
    public LayoutData lineBreak(boolean lineBreak) {
        this.lineBreak = lineBreak;
        return this;
    }

    /** The absolute layout places the child at these fractions of the content size. */
    public LayoutData relativePos(float x, float y) {
        this.relativeX = x;
        this.relativeY = y;
        return this;
    }

    /** Absolute and anchor layouts size the child to these fractions of the content size; negative leaves one unset. */
    public LayoutData relativeSize(float w, float h) {
        this.relativeW = w;
        this.relativeH = h;
        return this;
    }

    public Anchor anchor() {
        return anchor;
    }

    public int offsetX() {
        return offsetX;
    }

    public int offsetY() {
        return offsetY;
    }

    public boolean hasRelativePos() {
        return relativeX >= 0f && relativeY >= 0f;
    }

    public float relativeX() {
        return relativeX;
    }

    public float relativeY() {
        return relativeY;
    }

    public boolean hasRelativeW() {
        return relativeW >= 0f;
    }

    public boolean hasRelativeH() {
        return relativeH >= 0f;
    }

    public float relativeW() {
        return relativeW;
    }

    public float relativeH() {
        return relativeH;
    }

    /** The fixed width, or -1 when the child's own width is used. */
    public int fixedW() {
        return fixedW;
    }

    public int fixedH() {
        return fixedH;
    }

    public float weight() {
        return weight;
    }

    public boolean fill() {
        return fill;
    }

    public Align crossAlign() {
        return crossAlign;
    }

    public Insets margin() {
        return margin;
    }

    public int column() {
        return column;
    }

    public int row() {
        return row;
    }

    public int columnSpan() {
        return columnSpan;
    }

    public int rowSpan() {
        return rowSpan;
    }

    public boolean lineBreak() {
        return lineBreak;
    }
}
