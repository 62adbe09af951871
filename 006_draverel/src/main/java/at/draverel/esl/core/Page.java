package at.draverel.esl.core;

/**
 * The display pages of a label. DEFAULT stands for "the page the label shows by default" and is
 * sent as page 0; it is not a page of its own, so it is not valid as a choice.
 */
public enum Page {

    PAGE_0(0), PAGE_1(1), PAGE_2(2), PAGE_3(3), PAGE_4(4), PAGE_5(5), PAGE_6(6), PAGE_7(7), DEFAULT(0);

    private final int pageIndex;

    private Page(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public boolean isValid() {
        return this != DEFAULT;
    }
}
