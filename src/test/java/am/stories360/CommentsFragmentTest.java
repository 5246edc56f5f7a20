/*
 * Checks the comments screen through the real activity: adding a comment from a feed row, opening
 * its author and deleting it, and which rows allow swipe-to-delete for different signed-in users.
 * Rows are built afresh from the list's adapter rather than read from the screen.
 */
package am.stories360;

import static am.stories360.StoryDetailFragmentTest.feedRow;
import static am.stories360.StoryDetailFragmentTest.signInAs;
import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CommentsFragmentTest extends ScreenTestBase {

    /** The story keeps the list's changes, so the feed's count is right when it shows again. */
    @Test
    public void feedCommentIconAddsOpensAndDeletesAComment() {
        launch();
        signIn("Commenter");
        feedRow(this, "Bells of Saint Gregory").findViewById(R.id.img_comment).performClick();
        CommentsFragment comments = screen(CommentsFragment.class);
        comments.txtComment.setText("Lovely bells");
        click(comments, R.id.btn_send);
        waitUntil("comment added", () -> rows(comments).getCount() == 1);
        // The input box must be emptied once the comment has been sent.
        assertEquals("", comments.txtComment.getText().toString());
        TextView comment = row(comments, 0).findViewById(R.id.txt_comment);
        assertEquals("COMMENTER Lovely bells", comment.getText().toString());

        ((Spanned) comment.getText()).getSpans(0, 9, ClickableSpan.class)[0].onClick(comment);
        UserStoriesFragment commenter = screen(UserStoriesFragment.class);
        assertEquals(Arrays.asList("Commenter", "All stories"), UserStoriesFragmentTest.labels(this, commenter));
        UserStoriesFragmentTest.headerPicture(this, commenter);
        // Popping the author screen must bring back the comments with the new comment still
        // listed.
        activity.popFragment();
        CommentsFragment again = screen(CommentsFragment.class);
        assertEquals(1, rows(again).getCount());
        row(again, 0).findViewById(R.id.bottom_wrapper).performClick();
        waitUntil("comment deleted", () -> rows(again).getCount() == 0);
        activity.popFragment();
        assertEquals("0", ((TextView) feedRow(this, "Bells of Saint Gregory").findViewById(R.id.txt_comments)).getText().toString());
    }

    /** Only the comment's author and the story's owner may swipe to delete; the server refuses anyone else. */
    @Test
    public void onlyTheAuthorOrTheStoryOwnerMayDelete() throws Exception {
        launch();
        signIn("Stranger");
        CommentsFragment comments = commentsOfStory1();
        // A stranger can swipe neither row, and a click on row 1's delete area still leaves both
        // rows once the loader hides.
        assertEquals(Arrays.asList(false, false), swipes(comments));
        row(comments, 1).findViewById(R.id.bottom_wrapper).performClick();
        waitUntil("refused", () -> !shown(comments.viewLoader));
        assertEquals(2, rows(comments).getCount());

        signInAs(this, "david");
        // David wrote the first comment, so only row 0 swipes for him; Anna owns the story, so
        // both rows do.
        assertEquals(Arrays.asList(true, false), swipes(commentsOfStory1()));
        signInAs(this, "anna");
        assertEquals(Arrays.asList(true, true), swipes(commentsOfStory1()));
    }

    /** Story 1 is Anna's, with a comment by David and then one by Lilit. */
    private CommentsFragment commentsOfStory1() throws Exception {
        click(StoryDetailFragmentTest.open(this, 1), R.id.img_comment);
        return screen(CommentsFragment.class);
    }

    private static ListAdapter rows(CommentsFragment comments) {
        return comments.commentsList.getAdapter();
    }

    private static View row(CommentsFragment comments, int position) {
        // A null convertView makes the adapter build a new row view, so the checks see what it
        // renders for that position now.
        return rows(comments).getView(position, null, comments.commentsList);
    }

    private static List<Boolean> swipes(CommentsFragment comments) {
        List<Boolean> enabled = new ArrayList<>();
        for (int i = 0; i < rows(comments).getCount(); i++) {
            // Each row's root view must be the SwipeLayout, as the cast requires.
            enabled.add(((SwipeLayout) row(comments, i)).isSwipeEnabled());
        }
        return enabled;
    }
}
