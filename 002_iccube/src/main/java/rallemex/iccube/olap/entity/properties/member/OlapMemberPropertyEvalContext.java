package rallemex.iccube.olap.entity.properties.member;

import java.util.Locale;

/**
 * The context member properties are evaluated in: the locale of the captions.
 */
public record OlapMemberPropertyEvalContext(Locale locale) {
}
