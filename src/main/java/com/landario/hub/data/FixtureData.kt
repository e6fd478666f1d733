/*
 * Supplies fixed sample data for the hub: catalogue apps and games, installed copies of some of
 * them, game reviews, and a few demo account values. Everything is built once as read-only lists
 * and constants inside a Kotlin object, with no loading or mutation, so every caller sees the same
 * instances. String ids tie the lists together: installed entries reuse catalogue ids, and each
 * review names its game through gameId. Code that joins these lists has to match on id rather than
 * on object identity, because the installed entries are separate instances with their own field
 * values.
 */
package com.landario.hub.data

import com.landario.hub.R
import com.landario.hub.model.AppItem
import com.landario.hub.model.GameItem
import com.landario.hub.model.InstallStatus
import com.landario.hub.model.ItemCategory
import com.landario.hub.model.ModuleStatus
import com.landario.hub.model.ReviewItem
import com.landario.hub.model.ReviewStatus
import com.landario.hub.model.TranslationStatus

/**
 * As a Kotlin object this is a lazily created singleton: all the lists below are built on first
 * access and then shared by every reader. Their declared type is List, so callers cannot add or
 * remove entries through it.
 */
object FixtureData {
    /**
     * The first three apps have isFree true and isVip false, and the last two the reverse.
     * This gives both kinds of entry a sample.
     */
    val discoverApps = listOf(
        AppItem("app_netflix_tts", "Phụ Đề Netflix", "Đọc phụ đề Netflix bằng TTS", R.drawable.ic_app_netflix_tts, isFree = true, isVip = false, category = ItemCategory.APPLICATION),
        AppItem("app_translate_free", "Dịch bằng nút", "Dịch nhanh mọi game", R.drawable.icon_translate, isFree = true, isVip = false, category = ItemCategory.APPLICATION),
        AppItem("app_reader", "Đọc module", "Module donate riêng", R.drawable.icon_reader, isFree = true, isVip = false, category = ItemCategory.APPLICATION),
        AppItem("app_premium_ocr", "Phím & TTS", "Đọc và hiện phụ đề", R.drawable.icon_ocr, isFree = false, isVip = true, category = ItemCategory.APPLICATION),
        AppItem("app_auto_translate", "Dịch tự động", "Dịch bằng Google", R.drawable.icon_auto_translate, isFree = false, isVip = true, category = ItemCategory.APPLICATION)
    )

    /**
     * Unlike discoverApps, isFree and isVip are not mutually exclusive here: all six games set
     * isFree true, and game_rpg_classic and game_horror_night also set isVip true. Each game has a
     * different moduleStatus, running NO_MODULE, READY, NOT_OWNED, OWNED_NOT_DOWNLOADED,
     * UPDATE_AVAILABLE and INCOMPATIBLE in list order, so a screen that branches on moduleStatus
     * hits each of these six branches exactly once. Icons are reused: game_action_heroes shares
     * icon_adventure and game_horror_night shares icon_puzzle, so a drawable does not identify a
     * game.
     */
    val discoverGames = listOf(
        GameItem("game_mini_puzzle", "Mini Puzzle", "Game giải đố nhẹ nhàng", R.drawable.icon_puzzle, publisherName = "Puzzle Studio", isFree = true, isVip = false, moduleStatus = ModuleStatus.NO_MODULE),
        GameItem("game_adventure_demo", "Adventure Demo", "Phiêu lưu miễn phí", R.drawable.icon_adventure, publisherName = "Adventure Games Inc", isFree = true, isVip = false, moduleStatus = ModuleStatus.READY),
        GameItem("game_rpg_classic", "RPG Classic", "Nhập vai cổ điển có module Việt hóa", R.drawable.icon_rpg, publisherName = "Classic RPG Studio", isVip = true, isFree = true, moduleStatus = ModuleStatus.NOT_OWNED),
        GameItem("game_strategy_premium", "Strategy Premium", "Chiến thuật cao cấp", R.drawable.icon_strategy, publisherName = "Strategy Masters", isFree = true, isVip = false, moduleStatus = ModuleStatus.OWNED_NOT_DOWNLOADED),
        GameItem("game_action_heroes", "Action Heroes", "Hành động nhanh nhịp độ cao", R.drawable.icon_adventure, publisherName = "Hero Games Ltd", isFree = true, isVip = false, moduleStatus = ModuleStatus.UPDATE_AVAILABLE),
        GameItem("game_horror_night", "Horror Night", "Kinh dị sinh tồn đầy thử thách", R.drawable.icon_puzzle, publisherName = "Dark Entertainment", isVip = true, isFree = true, moduleStatus = ModuleStatus.INCOMPATIBLE)
    )

    /**
     * The single entry repeats app_translate_free from discoverApps with the same name, text, icon
     * and flags, and adds installStatus INSTALLED. The discover entries never set installStatus
     * and so get whatever the AppItem constructor defaults to. Code that marks catalogue apps as
     * installed by looking up ids in this list will flag only that one app.
     */
    val installedApps = listOf(
        AppItem("app_translate_free", "Dịch bằng nút", "Dịch nhanh mọi game", R.drawable.icon_translate, isFree = true, isVip = false, category = ItemCategory.APPLICATION, installStatus = InstallStatus.INSTALLED)
    )

    /**
     * The id matches an entry in discoverGames, but this copy has its own fields: publisherName is
     * left at its default, and installStatus is UPDATE_AVAILABLE while moduleStatus stays READY.
     * Anything that joins the two lists by id will see these values, not the discover ones.
     */
    val installedGames = listOf(
        GameItem("game_adventure_demo", "Adventure Demo", "Phiêu lưu miễn phí", R.drawable.icon_adventure, isFree = true, isVip = false, moduleStatus = ModuleStatus.READY, installStatus = InstallStatus.UPDATE_AVAILABLE)
    )

    /**
     * Every gameId here is an id in discoverGames, so a lookup by game id finds a match. Entries
     * are not in publishDate order. The dates are "yyyy-MM-dd" strings, so comparing them as text
     * gives chronological order. Six entries are PUBLISHED. One is DRAFT and one is PENDING, so a
     * public feed that filters on status should show six items.
     */
    val reviews = listOf(
        ReviewItem(
            id = "review_001",
            gameId = "game_rpg_classic",
            gameName = "RPG Classic",
            title = "Hành trình nhập vai đầy cảm xúc",
            excerpt = "Một tựa game RPG với câu chuyện sâu sắc và hệ thống chiến đấu thú vị. Đồ họa tuyệt đẹp cùng lối kể chuyện hấp dẫn.",
            content = "RPG Classic mang người chơi vào một thế giới giả tưởng rộng lớn với hệ thống nhiệm vụ đa dạng. Cốt truyện được xây dựng chặt chẽ, các nhân vật có chiều sâu tâm lý rõ ràng. Hệ thống chiến đấu theo lượt kết hợp yếu tố chiến thuật, đòi hỏi người chơi phải tính toán kỹ trước mỗi trận đánh. Bản Việt hóa dịch mượt, giữ được văn phong gốc của game.",
            coverResId = R.drawable.icon_rpg,
            publishDate = "2026-09-10",
            status = ReviewStatus.PUBLISHED,
            translationStatus = TranslationStatus.COMPLETED
        ),
        ReviewItem(
            id = "review_002",
            gameId = "game_strategy_premium",
            gameName = "Strategy Premium",
            title = "Chiến thuật đỉnh cao cho game thủ hardcore",
            excerpt = "Độ khó cao nhưng cực kỳ bổ ích cho những ai yêu thích thử thách. Yêu cầu tư duy logic và lên kế hoạch chi tiết.",
            content = "Strategy Premium không dành cho người chơi thích giải trí nhẹ nhàng. Mỗi quyết định trong game đều ảnh hưởng lâu dài đến toàn bộ chiến dịch. Giao diện phức tạp lúc đầu nhưng càng chơi càng thấy chiều sâu chiến thuật.",
            coverResId = R.drawable.icon_strategy,
            publishDate = "2026-09-12",
            status = ReviewStatus.PUBLISHED,
            translationStatus = TranslationStatus.NOT_STARTED
        ),
        ReviewItem(
            id = "review_003",
            gameId = "game_adventure_demo",
            gameName = "Adventure Demo",
            title = "Phiêu lưu nhẹ nhàng cho mọi lứa tuổi",
            excerpt = "Game phù hợp cho người mới bắt đầu với đồ họa đẹp mắt. Cốt truyện đơn giản nhưng không kém phần thú vị.",
            content = "Adventure Demo là lựa chọn tốt cho người mới bắt đầu làm quen với thể loại phiêu lưu. Điều khiển đơn giản, các câu đố trong game không quá khó, phù hợp để chơi giải trí. Phần âm nhạc và hiệu ứng hình ảnh được đầu tư khá kỹ.",
            coverResId = R.drawable.icon_adventure,
            publishDate = "2026-09-14",
            status = ReviewStatus.PUBLISHED,
            translationStatus = TranslationStatus.COMPLETED
        ),
        ReviewItem(
            id = "review_004",
            gameId = "game_mini_puzzle",
            gameName = "Mini Puzzle",
            title = "Game giải đố thư giãn cuối tuần",
            excerpt = "Những câu đố thông minh giúp rèn luyện trí não. Phù hợp chơi trong thời gian nghỉ ngơi ngắn.",
            content = "Mini Puzzle gồm hơn 100 màn chơi với độ khó tăng dần. Mỗi màn đều có cách giải riêng, không lặp lại công thức cũ. Game phù hợp chơi trong lúc chờ đợi hoặc nghỉ giải lao ngắn.",
            coverResId = R.drawable.icon_puzzle,
            publishDate = "2026-09-13",
            status = ReviewStatus.PUBLISHED,
            translationStatus = TranslationStatus.NOT_STARTED
        ),
        ReviewItem(
            id = "review_005",
            gameId = "game_action_heroes",
            gameName = "Action Heroes",
            title = "Nhịp độ dồn dập, hành động mãn nhãn",
            excerpt = "Combat nhanh, hiệu ứng đẹp mắt. Bản Việt hóa vừa cập nhật theo phiên bản mới nhất của game.",
            content = "Action Heroes tập trung vào tốc độ và phản xạ. Hệ thống combo đa dạng cho phép người chơi sáng tạo nhiều lối chơi khác nhau. Bản Việt hóa vừa cập nhật để tương thích với patch mới nhất.",
            coverResId = R.drawable.icon_adventure,
            publishDate = "2026-09-15",
            status = ReviewStatus.PUBLISHED,
            translationStatus = TranslationStatus.COMPLETED
        ),
        ReviewItem(
            id = "review_006",
            gameId = "game_horror_night",
            gameName = "Horror Night",
            title = "Kinh dị sinh tồn căng thẳng từng giây",
            excerpt = "Bầu không khí u ám, jump scare được tính toán kỹ. Module Việt hóa hiện chưa tương thích bản mới.",
            content = "Horror Night xây dựng bầu không khí căng thẳng xuyên suốt bằng âm thanh và ánh sáng. Người chơi phải vừa giải đố vừa tránh kẻ thù rình rập. Lưu ý: module Việt hóa hiện không tương thích với phiên bản game mới nhất, đang chờ cập nhật.",
            coverResId = R.drawable.icon_puzzle,
            publishDate = "2026-09-11",
            status = ReviewStatus.PUBLISHED,
            translationStatus = TranslationStatus.IN_PROGRESS
        ),
        ReviewItem(
            id = "review_007_draft",
            gameId = "game_strategy_premium",
            gameName = "Strategy Premium",
            title = "[DRAFT] Bản mở rộng mới có gì hay?",
            excerpt = "Bài đang soạn, chưa gửi duyệt.",
            content = "Nội dung đang soạn, chưa hoàn chỉnh.",
            coverResId = R.drawable.icon_strategy,
            publishDate = "2026-09-16",
            status = ReviewStatus.DRAFT,
            translationStatus = TranslationStatus.NOT_STARTED
        ),
        ReviewItem(
            id = "review_008_pending",
            gameId = "game_rpg_classic",
            gameName = "RPG Classic",
            title = "[PENDING] So sánh các class trong RPG Classic",
            excerpt = "Bài đã gửi, đang chờ OWNER duyệt.",
            content = "Nội dung chờ duyệt, chưa công khai.",
            coverResId = R.drawable.icon_rpg,
            publishDate = "2026-09-16",
            status = ReviewStatus.PENDING,
            translationStatus = TranslationStatus.NOT_STARTED
        )
    )

    /**
     * A fixed number that is not computed from the lists above: it stays 0 whatever moduleStatus
     * values discoverGames holds, including the OWNED_NOT_DOWNLOADED entry. Changing the statuses
     * does not update it, so both must be edited together if they are meant to agree.
     */
    val demoOwnedModulesCount = 0
    /**
     * Set on its own, apart from the isVip flags in the lists, so VIP entries still appear in the
     * catalogue while the demo account has no VIP.
     */
    val demoHasVip = false
    /**
     * Stored apart from demoUserEmail, so the account has an address that is marked unverified.
     * Code that gates features on verification reads this flag, not the presence of an email.
     */
    val demoUserEmailVerified = false
    val demoUserEmail = "demo@sample-store.example"
    /**
     * Kept as a ready-to-show text with its unit, not as a number. Anything that sums or compares
     * sizes would have to parse it first.
     */
    val demoDownloadedDataSize = "0 MB"
}
