/*
 * Plain record for one story comment; ActiveAndroid annotations map each field to a column of the
 * same name in the Comments table.
 */
package am.stories360.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Comments")
public class Comment  {

	@Column(name = "story_id")
	public long story_id;

	@Column(name = "user_id")
	public long user_id;

	@Column(name = "full_name")
	public String full_name;

	@Column(name = "user_pic")
	public String user_pic;

	@Column(name = "story_type")
	public String story_type;

	@Column(name = "comment_id")
	public long comment_id;

	@Column(name = "created_at")
	public String created_at;

	@Column(name = "comment_text")
	public String comment_text;
}
