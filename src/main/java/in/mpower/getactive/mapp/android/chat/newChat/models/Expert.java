/*
 * Extends Participant with an expert category, a status, expertise text and two flags whose names
 * match the ATE and PTE chat types. Two static helpers build an expert id string and a random
 * unique id.
 */
package in.mpower.getactive.mapp.android.chat.newChat.models;

import in.mpower.getactive.mapp.android.chat.newChat.enums.ExpertCategory;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ExpertStatus;

import java.io.Serializable;
import java.util.UUID;

public class Expert extends Participant implements Serializable {
    private ExpertCategory expertCategory;
    private ExpertStatus expertStatus;
    private String expertise;
    private boolean ate;
    private boolean pte;

    public void setAte(boolean ate) {
        this.ate = ate;
    }

    public void setExpertCategory(ExpertCategory expertCategory) {
        this.expertCategory = expertCategory;
    }

    public void setExpertStatus(ExpertStatus expertStatus) {
        this.expertStatus = expertStatus;
    }

    public void setExpertise(String expertise) {
        this.expertise = expertise;
    }

    public void setPte(boolean pte) {
        this.pte = pte;
    }

    public Expert() {

    }


    /**
     * Sets only the expert-specific fields; inherited Participant fields are left as Participant's
     * no-arg constructor sets them.
     */
    public Expert(ExpertCategory expertCategory, ExpertStatus expertStatus, String expertise, boolean ate, boolean pte) {
        this.expertCategory = expertCategory;
        this.expertStatus = expertStatus;
        this.expertise = expertise;
        this.ate = ate;
        this.pte = pte;
    }

    public ExpertCategory getExpertCategory() {
        return expertCategory;
    }

    public ExpertStatus getExpertStatus() {
        return expertStatus;
    }

    public String getExpertise() {
        return expertise;
    }

    public boolean isAte() {
        return ate;
    }

    public boolean isPte() {
        return pte;
    }

    public static String getExpertId(String unmaskedExpertId) {
        // %S upper-cases the argument: "abc" gives "EXPERT_ABC". This differs from the
        // "EXPERT_CATEGORY_%s" id that ConversationBuilder builds from a category.
        return String.format("%s_%S", "EXPERT", unmaskedExpertId);
    }

    public static String getExpertUniqueId() {
        // Returns a fresh random UUID string, unrelated to getExpertId.
        return UUID.randomUUID().toString();
    }
}
