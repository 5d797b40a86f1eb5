// Part of the backend replacement (see Backend): the small seed the start may load. Users, follows and posts go through the API's own rules; categories, sticker packs and one university are operator data with generated placeholder art.
package com.garvelin.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

final class Seed {

	/** The password of every seeded user. */
	static final String PASSWORD = "seed-pass";

	private Seed() {
	}

	static void load(Api api, File mediaDir) throws IOException {
		System.setProperty("java.awt.headless", "true");
		String[][] people = {
				{"mika", "Mika Aoyama", "JP", "ja"},
				{"oliver", "Oliver Grant", "US", "en"},
				{"sara", "Sara Lind", "US", "en"},
				{"kenji", "Kenji Mori", "JP", "ja"}};
		String[] ids = new String[people.length];
		String[] tokens = new String[people.length];
		for (int i = 0; i < people.length; i++) {
			Api.Req r = new Api.Req("PUT", "/users");
			r.params.put("user_name", people[i][0]);
			r.params.put("display_name", people[i][1]);
			r.params.put("email", people[i][0] + "@mail.example");
			r.params.put("password", PASSWORD);
			r.params.put("country_code", people[i][2]);
			r.params.put("locale", people[i][3]);
			JsonObject login = call(api, r);
			ids[i] = login.getAsJsonObject("profile").get("id").getAsString();
			tokens[i] = login.getAsJsonObject("settings").get("session_token").getAsString();
		}
		int[][] follows = {{1, 0}, {2, 0}, {2, 1}, {3, 0}, {0, 3}};
		for (int[] f : follows) {
			Api.Req r = new Api.Req("POST", "/users/" + ids[f[1]] + "/follow");
			r.params.put("session_token", tokens[f[0]]);
			call(api, r);
		}
		String[][] texts = {
				{"0", "First rehearsal of the new song tonight #music #live"},
				{"1", "Why do cats always sit on the keyboard? #comedy"},
				{"2", "Morning run by the river, 10 km done #sports #morning"},
				{"3", "Match day! Who is watching? #sports"},
				{"0", "Thanks for listening, @oliver #music"}};
		for (String[] t : texts) {
			Api.Req r = new Api.Req("PUT", "/posts");
			r.params.put("session_token", tokens[Integer.parseInt(t[0])]);
			r.params.put("text", t[1]);
			r.params.put("comment_status", "1");
			call(api, r);
		}

		File art = new File(mediaDir, "seed");
		art.mkdirs();
		synchronized (api) {
			String[][] categories = {{"1", "Music", "#e0457b"}, {"2", "Comedy", "#f2a516"}, {"3", "News", "#3d7fd9"},
					{"4", "Sports", "#2fa35a"}};
			for (String[] c : categories) {
				Api.Cat cat = new Api.Cat();
				cat.id = c[0];
				cat.title = c[1];
				cat.selectedUrl = api.mediaUrl("seed/" + image(art, "category_" + c[0] + "_on.png", "png", 128, Color.decode(c[2]), c[1]));
				cat.unselectedUrl = api.mediaUrl("seed/" + image(art, "category_" + c[0] + "_off.png", "png", 128, Color.GRAY, c[1]));
				api.categories.add(cat);
			}
			api.users.get(ids[0]).categories.add("1");
			api.users.get(ids[1]).categories.add("2");
			api.users.get(ids[3]).categories.add("4");
			api.users.get(ids[1]).price = "$0.99";

			api.users.get(ids[3]).eid = university(api, art).eid;

			pack(api, mediaDir, "Basic", "Basic", true, null, null, new String[]{"Smile", "Wave", "Heart"}, Color.decode("#f5b700"));
			pack(api, mediaDir, "Critters", "Critters", false, "stickers_critters", "0.99", new String[]{"Cat", "Dog", "Owl"},
					Color.decode("#7a5cc4"));
		}
	}

	/** The seed's university, a closed-group network (eid 7), with its generated art; added once. */
	static Api.Ent university(Api api, File art) throws IOException {
		Api.Ent e = api.enterprises.get("7");
		if (e != null) return e;
		e = new Api.Ent();
		e.eid = "7";
		e.name = "North Hill University";
		e.shortName = "NHU";
		e.about = "A campus group for students and staff.";
		e.contact = "office@north-hill.example";
		e.event = "Open day every first Saturday";
		e.management = "Student council";
		e.tabColor = "#1d4e89";
		e.actionBarColor = "#163c69";
		e.errorColor = "#c0392b";
		Color blue = Color.decode("#1d4e89");
		e.logoUrl = api.mediaUrl("seed/" + image(art, "nhu_logo.png", "png", 96, blue, "NHU"));
		e.mikeDownUrl = api.mediaUrl("seed/" + image(art, "nhu_mike_down.png", "png", 96, blue.darker(), "M"));
		e.mikeUpUrl = api.mediaUrl("seed/" + image(art, "nhu_mike_up.png", "png", 96, blue, "M"));
		e.pencilUrl = api.mediaUrl("seed/" + image(art, "nhu_pencil.png", "png", 96, blue, "P"));
		e.splashUrl = api.mediaUrl("seed/" + image(art, "nhu_splash.png", "png", 480, blue, "NHU"));
		api.enterprises.put(e.eid, e);
		return e;
	}

	private static JsonObject call(Api api, Api.Req r) {
		Api.Reply reply = api.dispatch(r);
		String body = new String(reply.body, StandardCharsets.UTF_8);
		if (reply.status != 200) throw new IllegalStateException("seed request " + r.path + " failed: " + body);
		return JsonParser.parseString(body).getAsJsonObject();
	}

	static void pack(Api api, File mediaDir, String name, String title, boolean system, String productId, String price,
			String[] stickers, Color color) throws IOException {
		File dir = new File(mediaDir, "stickers/" + name);
		dir.mkdirs();
		String rel = "stickers/" + name + "/";
		Api.Pack p = new Api.Pack();
		p.name = name;
		p.localizedName = title;
		p.system = system;
		p.isNew = !system;
		p.productId = productId;
		p.price = price;
		p.productTitle = productId == null && price == null ? null : title + " stickers";
		p.imageUrl = api.mediaUrl(rel + image(dir, "icon.png", "png", 96, color, name.substring(0, 1)));
		for (String s : stickers) {
			String file = s.toLowerCase();
			Api.Stk st = new Api.Stk();
			st.name = name + ": " + s;
			st.imageUrl = api.mediaUrl(rel + image(dir, file + ".png", "png", 128, color, s));
			st.gifUrl = api.mediaUrl(rel + image(dir, file + ".gif", "gif", 128, color, s));
			Files.write(new File(dir, file + ".mp3").toPath(), silentMp3(20));
			st.audioUrl = api.mediaUrl(rel + file + ".mp3");
			p.stickers.add(st);
		}
		api.packs.put(p.name, p);
	}

	/** A round badge with a label, written into dir; returns the file name. */
	static String image(File dir, String fileName, String format, int size, Color color, String label) throws IOException {
		BufferedImage img = new BufferedImage(size, size, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (!format.equals("png")) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, size, size);
		}
		g.setColor(color);
		g.fillOval(2, 2, size - 4, size - 4);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, size / (label.length() + 2))));
		int w = g.getFontMetrics().stringWidth(label);
		g.drawString(label, (size - w) / 2, size / 2 + g.getFontMetrics().getAscent() / 3);
		g.dispose();
		ImageIO.write(img, format, new File(dir, fileName));
		return fileName;
	}

	/** MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono) with empty side info and no main data: silence, about 26 ms a frame. */
	private static byte[] silentMp3(int frames) {
		int frameLength = 144 * 128000 / 44100;
		byte[] out = new byte[frames * frameLength];
		for (int f = 0; f < frames; f++) {
			int at = f * frameLength;
			out[at] = (byte) 0xFF;
			out[at + 1] = (byte) 0xFB;
			out[at + 2] = (byte) 0x90;
			out[at + 3] = (byte) 0xC4;
		}
		return out;
	}
}
