/*
 * ActiveAndroid model for the Users table, mapping a user's id, full name, image and story type to
 * columns of the same name.
 */
package am.stories360.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Users")
public class User extends Model {

	@Column(name = "user_id")
	public long user_id;

	@Column(name = "full_name")
	public String full_name;

	@Column(name = "story_type")
	public String story_type;

	@Column(name = "image")
	public String image;

}
