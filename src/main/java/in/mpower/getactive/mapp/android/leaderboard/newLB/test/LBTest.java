/*
 * Builds a LeaderboardRequest from the page number, flank counts, leaderboard type and when value,
 * then passes it to a new LeaderboardViewModel, whose constructor starts the page fetch at once.
 */
package in.mpower.getactive.mapp.android.leaderboard.newLB.test;

import in.mpower.getactive.mapp.android.leaderboard.data.LEADERBOARD_TYPE;
import in.mpower.getactive.mapp.android.leaderboard.newLB.LeaderboardRequest;
import in.mpower.getactive.mapp.android.leaderboard.newLB.service.LeaderboardService;
import in.mpower.getactive.mapp.android.leaderboard.newLB.viewModel.LeaderboardViewModel;

public class LBTest {

    LeaderboardViewModel leaderboardViewModel;
    LeaderboardService leaderboardService = new LeaderboardService();

    public void testLBFetch(
            String userId,
            String leaderboardId,
            int pageNumber,
            int leftFlanks,
            int rightFlanks,
            String fromDate,
            LEADERBOARD_TYPE lb_type,
            String when,
            String gender) {
        LeaderboardRequest.LBRequestBuilder lbRequestBuilder = new LeaderboardRequest.LBRequestBuilder()
                .setPageNumber(pageNumber)
                .setLeftFlanks(leftFlanks)
                .setRightFlanks(rightFlanks)
                .setLbType(lb_type)
                .setWhen(when)
        ;

        LeaderboardRequest request = new LeaderboardRequest(lbRequestBuilder);

        // Creating the view model is what starts the request. Each call replaces this field with a
        // fresh instance and its own subscription.
        leaderboardViewModel = new LeaderboardViewModel(request);

    }


}
