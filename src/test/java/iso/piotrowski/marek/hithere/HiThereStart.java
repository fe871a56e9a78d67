package iso.piotrowski.marek.hithere;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

import static iso.piotrowski.marek.hithere.AppDriver.cards;

/**
 * The app's start (README): starts and seeds the stand-ins, launches HtMainActivity from the
 * launcher intent under Robolectric, lets it load and prints what the screen shows. Not a test:
 * run it with mvn test -Dtest=HiThereStart.
 */
@RunWith(RobolectricTestRunner.class)
public class HiThereStart {

    @Test
    public void start() throws Exception {
        StandIn.start();
        HtMainActivity app = AppDriver.launch();
        AppDriver.settle(() -> !cards(app, R.id.recycler_open_channel).isEmpty()
                && !cards(app, R.id.users_list_recycler_view).isEmpty());
        System.out.println("Title: " + AppDriver.title(app));
        System.out.println("Channels:");
        for (String card : cards(app, R.id.recycler_open_channel)) System.out.println("  " + card);
        System.out.println("Drawer users:");
        for (String card : cards(app, R.id.users_list_recycler_view)) System.out.println("  " + card);
    }
}
