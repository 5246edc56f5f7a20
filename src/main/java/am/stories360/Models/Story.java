/*
 * ActiveAndroid model for one row of the Stories table, and extending Model gives it the library's
 * save, delete and id handling. Each field maps to a column of the same name and covers user
 * stories as well as business entries with their address, phone, logo and website. Coordinates are
 * kept as strings, and the main photo's size is kept as two ints next to it.
 */
package am.stories360.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Stories")
public class Story extends Model {

	@Column(name = "category_name")
	public String category_name;

	@Column(name = "is_popular_place")
	public boolean is_popular_place;

	@Column(name = "business_story_name")
	public String business_story_name;

	@Column(name = "business_address")
	public String business_address;

	@Column(name = "business_phone")
	public String business_phone;

	@Column(name = "business_logo")
	public String business_logo;

	@Column(name = "story_share_url")
	public String story_share_url;

	/**
	 * Kept apart from story_id, so a single row can hold both a business story id and a story id.
	 */
	@Column(name = "business_story_id")
	public long business_story_id;

	@Column(name = "longitude")
	public String longitude;

	@Column(name = "latitude")
	public String latitude;

	@Column(name = "user_id")
	public long user_id;

	@Column(name = "story_id")
	public long story_id;

	@Column(name = "story_description")
	public String story_description;

	@Column(name = "story_type")
	public String story_type;

	@Column(name = "story_title")
	public String story_title;

	@Column(name = "created_at")
	public String created_at;

	@Column(name = "order")
	public int order;

	@Column(name = "like_count")
	public long like_count;

	@Column(name = "point_number")
	public long point_number;

	@Column(name = "main_photo")
	public String main_photo;

	@Column(name = "point_name_en")
	public String point_name_en;

	@Column(name = "main_photo_height")
	public int main_photo_height;

	@Column(name = "main_photo_width")
	public int main_photo_width;

	@Column(name = "website")
	public String website;

	@Column(name = "tour_share_url")
	public String tour_share_url;

	/**
	 * This column name is the only one in camel case; every other column uses underscores.
	 */
	@Column(name = "isLiked")
	public boolean isLiked;

	@Column(name = "business_story_description")
	public String business_story_description;

	@Column(name = "popular_order")
	public long popular_order;

}
