/*
 * An immutable, serializable value for one store category: identifier, display name and thumbnail
 * URL are fixed at construction and only read through getters.
 */
package cn.pelnevo.domainbean_model.book_categories;

import java.io.Serializable;

/**
 * 书城频道中的一个分类(文件夹).
 */
public class BookCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String identifier;
    private final String name;
    private final String thumbnailUrl;

    public BookCategory(String identifier, String name, String thumbnailUrl) {
        this.identifier = identifier;
        this.name = name;
        this.thumbnailUrl = thumbnailUrl;
    }

    /** 该分类对应的频道标识. */
    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
