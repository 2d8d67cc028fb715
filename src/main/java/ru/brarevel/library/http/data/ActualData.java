/*
 * Holds a library payload mapped from JSON with Gson: title, order and id of the library, the
 * product that unlocks it, its groups and prayers, and free and paid app descriptions. Every field
 * is a boxed type or array, so a key missing from the JSON leaves that field null.
 */
package ru.brarevel.library.http.data;

import com.google.gson.annotations.SerializedName;

public class ActualData {
    public String title;
    public Integer orderNumber;
    public Long libraryID;
    public String unlockProductID;
    public Group[] groups;
    public Boolean groupsWhenPurchased;
    public Prayer[] prayers;
    public AppInfo appInfo;

    public class Prayer {
        public String productID;
        public String title;
        public Long elementID;
        public Integer orderNumber;
        public Long groupID;
        public Integer audioVersion;
        public Double audioSize;
        public Integer textVersion;
    }
    public class Group {
        public Long groupID;
        public Long[] prayers;
        public String title;
        public String productID;
        public Integer orderNumber;

        /**
         * Maps the snake_case JSON key onto this field, which is an Integer flag and not a
         * boolean.
         */
        @SerializedName("is_group_invisible")
        public Integer isGroupInvisible;
    }

    public class AppInfo {
        public Description free;
        public Description paid;

        public class Description {
            public String androidID;
            public String imageName;
        }
    }

}
