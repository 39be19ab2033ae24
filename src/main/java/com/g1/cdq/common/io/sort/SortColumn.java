package com.g1.cdq.common.io.sort;

/**
 * A column to sort rows on: the field name in the row map, the type its keys are parsed to, the
 * order and whether the value is trimmed first.
 */
public class SortColumn {
  private String name;
  private int type;
  private int order;
  private TrimType trim;

  /**
   * Creates a sort column
   *
   * @param name  key of the value in each row map
   * @param type  key type: 0 string, 1 int, 2 long, 3 float, 4 double
   * @param order positive for ascending, negative for descending
   * @param trim  whether to trim the value before it is parsed or compared
   */
  public SortColumn(String name, int type, int order, TrimType trim) {
    this.name = name;
    this.type = type;
    this.order = order;
    this.trim = trim;
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  public int getOrder() {
    return order;
  }

  public TrimType getTrim() {
    return trim;
  }
}
