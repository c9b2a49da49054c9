/*
 * Kinds of group change, each constant body mapping to a lowercase field key: name, status,
 * description or tag.
 */
package cn.galvevio.api.data.model;

public enum GroupModifyEvent {
    GROUP_NAME_MODIFY {
        @Override
        public final String getRepresentingStringValue() {
            return "name";
        }
    },

    GROUP_STATUS_MODIFY {
        @Override
        public final String getRepresentingStringValue() {
            return "status";
        }
    },

    GROUP_DESCRIPTION_MODIFY {
        @Override
        public final String getRepresentingStringValue() {
            return "description";
        }
    },

    GROUP_TAG_MODIFY {
        @Override
        public final String getRepresentingStringValue() {
            return "tag";
        }
    };

    /**
     * Every constant overrides this as final, so each key is fixed to its constant.
     */
    public abstract String getRepresentingStringValue();
}
