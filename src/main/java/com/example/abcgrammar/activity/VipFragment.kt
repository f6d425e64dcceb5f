/*
 * Shows the user's membership status, the plans on sale and the contact channels for buying them
 * on one screen. When the activity is created, loadInfo either reuses a recent response held in
 * the companion object or fetches one on the IO dispatcher. It then hands the data to showInfo,
 * which rebuilds the plan cards and shop buttons from scratch and shows or hides each contact row
 * by whether its value is present. The cache is shared by every instance of the fragment, so a
 * screen reopened within five minutes shows the earlier data without a request. Copy buttons put
 * the WeChat or QQ ID on the clipboard and confirm with a toast.
 */
package com.example.abcgrammar.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.network.PurchaseData
import com.example.abcgrammar.activity.network.RetrofitClient
import com.example.abcgrammar.activity.network.ShopData
import com.example.abcgrammar.activity.network.VipInfoData
import com.example.abcgrammar.activity.network.VipInfoResponse
import com.example.abcgrammar.activity.network.VipPlanVO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VipFragment : Fragment() {

    companion object {
        /**
         * Process-wide cache. Only a successful response whose data is non-null is stored here,
         * together with the time loadInfo started that request.
         */
        private var cachedInfo: VipInfoResponse? = null
        private var cachedTime: Long = 0
        /**
         * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
         */
        private const val CACHE_DURATION = 5 * 60 * 1000L
    }

    /**
     * Puts text on the system clipboard under label and echoes both in a toast. It is only reached
     * from copy buttons, which get a listener only when their value is non-empty.
     */
    private fun copyToClipboard(label: String, text: String?) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(context, "已复制$label：$text", Toast.LENGTH_SHORT).show()
    }

    private fun copyWechat(purchase: PurchaseData, view: View) {
        copyToClipboard("微信号", purchase.wechat)
    }

    private fun copyQq(purchase: PurchaseData, view: View) {
        copyToClipboard("QQ号", purchase.qq)
    }

    internal fun loadInfo() {
        val now = System.currentTimeMillis()
        val cached = cachedInfo
        // Example: data cached at time t and reopened four minutes later gives 240000 < 300000, so
        // the stored data is shown without a request. At five minutes or more, the request is made
        // again.
        if (cached != null && now - cachedTime < CACHE_DURATION) {
            cached.data?.let { showInfo(it) }
            return
        }

        // Scoped to the view lifecycle, so the coroutine is cancelled when the view is destroyed
        // and showInfo never runs against a missing view.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    // A null body makes !! throw. That lands in the catch and shows the network
                    // error toast, as an IO failure from execute does.
                    RetrofitClient.getApiService().getVipInfo().execute().body()!!
                }
                if (response.status == "success" && response.data != null) {
                    cachedInfo = response
                    // Stamps the cache with the time this call started, so the five minutes count
                    // from when the request began, not from when it finished.
                    cachedTime = now
                    showInfo(response.data!!)
                } else {
                    Toast.makeText(context, "会员信息加载失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                context?.let { Toast.makeText(it, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Fills the whole screen from one response. It can run again with new data because the dynamic
     * containers are cleared before they are filled.
     */
    private fun showInfo(info: VipInfoData) {
        // VIP状态
        if (info.isVip) {
            requireView().findViewById<TextView>(R.id.tv_vip_status).text = "VIP 会员有效"
            requireView().findViewById<TextView>(R.id.tv_vip_status).setTextColor(0xFF4A90D9.toInt())
            // remainDays is shown as the server sends it; it is not computed from expireTime here.
            requireView().findViewById<TextView>(R.id.tv_vip_expire).text = "到期时间：${info.expireTime}（剩余 ${info.remainDays} 天）"
        } else {
            requireView().findViewById<TextView>(R.id.tv_vip_status).text = "未开通会员"
            requireView().findViewById<TextView>(R.id.tv_vip_status).setTextColor(0xFF1F2430.toInt())
            requireView().findViewById<TextView>(R.id.tv_vip_expire).text = "开通会员即可使用背单词、语法、音标等全部功能"
        }

        // 套餐列表
        val plans: List<VipPlanVO>? = info.plans
        val container = requireView().findViewById<LinearLayout>(R.id.vip_plans_container)
        // Clearing first keeps a second call from stacking duplicate plan cards. A null plan list
        // leaves the container empty.
        container.removeAllViews()
        if (plans != null) {
            val inflater = LayoutInflater.from(requireContext())
            for (plan in plans) {
                val card = inflater.inflate(R.layout.item_vip_plan, container, false)
                card.findViewById<TextView>(R.id.tv_plan_name).text = plan.name
                card.findViewById<TextView>(R.id.tv_plan_days).text = "开通后有效期 ${plan.days} 天"
                card.findViewById<TextView>(R.id.tv_plan_price).text = "¥${plan.price}"
                val original = card.findViewById<TextView>(R.id.tv_plan_original)
                original.text = "¥${plan.originalPrice}"
                // OR-ing the flag keeps the existing paint flags and adds a strike-through to mark
                // the original price.
                original.paintFlags = original.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
                val btnBuy = card.findViewById<Button>(R.id.btn_plan_pay)
                btnBuy.text = "去购买"
                btnBuy.setBackgroundColor(0xFF4A90D9.toInt())
                // 滚动到购买方式卡片
                btnBuy.setOnClickListener {
                    val purchaseCard = requireView().findViewById<LinearLayout>(R.id.purchase_card)
                    // Asks the parent views to scroll until the purchase card's full bounds, given
                    // in its own coordinates, are on screen.
                    purchaseCard.requestRectangleOnScreen(Rect(0, 0, purchaseCard.width, purchaseCard.height))
                }
                container.addView(card)
            }
        }

        // 联系方式
        val purchase = info.purchase
        // Without purchase data, the whole contact card is hidden and the channel, copy, shop and
        // delivery steps below are skipped.
        if (purchase == null) {
            requireView().findViewById<LinearLayout>(R.id.purchase_card).visibility = View.GONE
            return
        }

        requireView().findViewById<LinearLayout>(R.id.purchase_card).visibility = View.VISIBLE

        // 支付渠道说明
        val channelView = requireView().findViewById<TextView>(R.id.tv_purchase_channel)
        setTextOrHide(channelView, purchase.channel)


        // 微信号
        val wechat = purchase.wechat
        if (!wechat.isNullOrEmpty()) {
            val btnWechat = requireView().findViewById<Button>(R.id.BT_copy_wechat)
            btnWechat.visibility = View.VISIBLE
            btnWechat.text = "复制微信"
            btnWechat.setOnClickListener { copyWechat(purchase, it) }
        } else {
            requireView().findViewById<Button>(R.id.BT_copy_wechat).visibility = View.GONE
        }

        // QQ
        val qq = purchase.qq
        if (!qq.isNullOrEmpty()) {
            val btnQq = requireView().findViewById<Button>(R.id.BT_copy_qq)
            btnQq.visibility = View.VISIBLE
            btnQq.text = "复制QQ"
            btnQq.setOnClickListener { copyQq(purchase, it) }
        } else {
            requireView().findViewById<Button>(R.id.BT_copy_qq).visibility = View.GONE
        }

        // 直接购买链接 + 多店铺按钮
        val shops: List<ShopData> = purchase.shops?.takeIf { it.isNotEmpty() }
            ?: listOf(ShopData(url = purchase.purchaseUrl, buttonText = purchase.buttonText))
        // If shops is null or empty, a single entry built from purchaseUrl and buttonText is used
        // instead. Entries with a null or empty URL are then dropped, so with no shops and no
        // purchaseUrl the panel ends up hidden.
        val validShops = shops.filter { !it.url.isNullOrEmpty() }
        val purchasePanel = requireView().findViewById<LinearLayout>(R.id.shop_buttons_container)
        // Cleared each time so that rendering again does not duplicate the shop buttons.
        purchasePanel.removeAllViews()
        if (validShops.isEmpty()) {
            purchasePanel.visibility = View.GONE
        } else {
            purchasePanel.visibility = View.VISIBLE
            // Density converts dp to pixels. At density 2.0, each button is 88 px tall and every
            // button after the first gets a 12 px top margin.
            val dp = resources.displayMetrics.density
            for ((i, shop) in validShops.withIndex()) {
                val btn = Button(requireContext())
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (44 * dp).toInt())
                if (i > 0) lp.topMargin = (6 * dp).toInt()
                btn.layoutParams = lp
                btn.text = if (shop.name.isNullOrEmpty()) "打开店铺" else "打开店铺：${shop.name}"
                btn.backgroundTintList = ColorStateList.valueOf(0xFF4A90D9.toInt())
                btn.setTextColor(Color.WHITE)
                btn.textSize = 14f
                // The filter above ensures url is non-null and non-empty here. The view intent
                // lets the system choose an app to open it.
                btn.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(shop.url))) }
                purchasePanel.addView(btn)
            }
        }

        // 发货说明
        val deliveryView = requireView().findViewById<TextView>(R.id.tv_delivery_note)
        setTextOrHide(deliveryView, purchase.deliveryNote)
    }

    /**
     * Shared rule for optional text rows: null or empty hides the view; any other text shows it
     * with that text.
     */
    private fun setTextOrHide(view: TextView, text: String?) {
        if (text.isNullOrEmpty()) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.text = text
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The redeem button only answers with a toast.
        requireView().findViewById<Button>(R.id.BT_redeem).setOnClickListener {
            Toast.makeText(context, "卡密功能开发中", Toast.LENGTH_SHORT).show()
        }

        // Runs after the view exists, because both the cached path and the network path end in
        // showInfo, which calls requireView.
        loadInfo()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_vip, container, false)
    }

}
