/*
 * Lists the three categories an expert can belong to.
 */
package in.mpower.getactive.mapp.android.chat.newChat.enums;

public enum ExpertCategory {
    NUTRITIONIST, COUNSELLOR, FITNESS_COACH
}
