package in.mpower.getactive.mapp.android.chat.newChat.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Reply of /api/chat/expert/category: the expert categories a user can chat with.
 */
@Getter
public class ExpertCategoryResponse {
    private List<ExpertCategoryItem> categories = new ArrayList<>();

    /**
     * One category; ate/pte tell whether anonymous (ATE) and named (PTE) expert chats are offered.
     */
    @Getter
    public static class ExpertCategoryItem {
        private String category;
        private String name;
        private String icon;
        private String expertise;
        private boolean ate;
        private boolean pte;
    }
}
