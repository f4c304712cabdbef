package rallemex.common.mdx.error;

import rallemex.common.exception.ICdErrorCode;

public enum CdMdxErrorCode implements ICdErrorCode {

    /**
     * Parameter: the identifier of the Excel filter helper set that could not be parsed.
     */
    PARSE_EXCEL_FILTER_HELPER_SET,
    ;

    @Override
    public String getValue() {
        return name();
    }
}
