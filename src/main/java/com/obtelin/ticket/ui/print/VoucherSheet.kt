/*
 * Renders tickets as a printable HTML sheet of voucher cards. Each card shows the business name,
 * the plan, the credentials, optionally the price, and a QR code of the hotspot login URL drawn in
 * the page by the QRious script the caller passes (qrJs). The design picks the layout: an A4 grid
 * for most, one 58 mm x 110 mm page per ticket for THERMAL (the size PrintWebViewClient looks for).
 * Every caller-supplied string is escaped before it is embedded.
 */
package com.obtelin.ticket.ui.print

import com.obtelin.ticket.data.print.QrPayloadFactory
import com.obtelin.ticket.domain.model.Ticket

object VoucherSheet {
    /** Columns of the A4 grid, QR side in px and the design's own style rules. */
    private class Look(val columns: Int, val qr: Int, val css: String)

    private fun look(design: VoucherDesign) = when (design) {
        VoucherDesign.CARD -> Look(4, 84, ".v{border:1px solid #09594e;border-radius:10px}.h{background:#09594e;color:#fff}")
        VoucherDesign.COMPACT -> Look(5, 64, ".v{border:1px solid #9fb3c2;border-radius:6px;font-size:9px}.code{font-size:12px}")
        VoucherDesign.TICKET -> Look(3, 84, ".v{border:1px solid #18344f;border-left:8px dotted #18344f;border-radius:4px}.h{color:#18344f}")
        VoucherDesign.PREMIUM -> Look(3, 96, ".v{border-radius:14px;background:#101d2b;color:#f4d58d}.h{background:linear-gradient(90deg,#c9a227,#f4d58d);color:#101d2b}.code{color:#fff}")
        VoucherDesign.MINIMAL -> Look(4, 76, ".v{border:1px solid #ccc}.h{border-bottom:1px solid #ccc}")
        VoucherDesign.THERMAL -> Look(1, 120, "body{width:54mm}.sheet{display:block}.v{break-after:page;border:0;text-align:center}.v:last-child{break-after:auto}.h{border-bottom:1px dashed #000}")
        VoucherDesign.BUSINESS -> Look(3, 84, ".v{border:1px solid #d0d7de;border-left:6px solid #1f4e8c;border-radius:6px}.h{color:#1f4e8c}")
        VoucherDesign.HOTEL -> Look(3, 88, "body{font-family:Georgia,serif}.v{border:2px double #7a5c2e;border-radius:8px}.h{color:#7a5c2e;letter-spacing:1px}")
        VoucherDesign.STUDIO -> Look(4, 80, ".v{border-radius:16px;background:#fff4e6;border:2px solid #ff7a59}.h{background:#ff7a59;color:#fff}")
        VoucherDesign.ECO -> Look(6, 56, ".v{border:1px dashed #9a9a9a;font-size:8px}.code{font-size:11px}")
    }

    fun render(
        tickets: List<Ticket>,
        businessName: String,
        currency: String,
        hotspotDns: String,
        qrJs: String,
        design: VoucherDesign,
        options: VoucherPrintOptions,
    ): String {
        val look = look(design)
        val qrFactory = QrPayloadFactory()
        val cards = tickets.joinToString("\n") { t ->
            // One code when the password is blank or repeats the username, else both lines.
            val credentials = if (t.password.isBlank() || t.password == t.username) {
                "<div class=\"code\">${e(t.username)}</div>"
            } else {
                "<div>Utilisateur : <b class=\"code\">${e(t.username)}</b></div><div>Mot de passe : <b class=\"code\">${e(t.password)}</b></div>"
            }
            val amount = if (t.sellingPrice > 0) t.sellingPrice else t.price
            val price = if (options.showPrice && amount > 0) "<div class=\"price\">${PerformanceReportSheet.money(amount)} ${e(currency)}</div>" else ""
            val dns = t.hotspotDns.ifBlank { hotspotDns }
            val login = if (dns.isNotBlank()) "<div class=\"small\">Connexion : http://${e(dns)}</div>" else ""
            val footer = if (options.footer.isNotBlank()) "<div class=\"small\">${e(options.footer)}</div>" else ""
            """<div class="v"><div class="h">${e(businessName)}</div><div class="plan">${e(t.planName)}</div>$credentials$price
<canvas data-qr="${e(qrFactory.loginUrl(hotspotDns, t))}" width="${look.qr}" height="${look.qr}"></canvas>$login$footer</div>"""
        }
        val guides = if (options.cutGuides) ".v{outline:1px dashed #888;outline-offset:2px}" else ""
        val mono = if (options.monochrome) "*{color:#000!important;background:#fff!important;border-color:#000!important}" else ""
        return """<!doctype html><html lang="fr"><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width">
<title>Tickets</title><style>@page{${if (design == VoucherDesign.THERMAL) "size:58mm 110mm;margin:2mm" else "size:A4;margin:8mm"}}body{margin:0;font:10px Arial,sans-serif;color:#18344f}
.sheet{display:grid;grid-template-columns:repeat(${look.columns},1fr);gap:6px}
.v{padding:6px;text-align:center;break-inside:avoid;overflow:hidden}.h{font-weight:bold;font-size:11px;padding:3px;margin:-6px -6px 4px}
.plan{font-weight:bold}.code{font:bold 14px monospace;letter-spacing:1px}.price{font-weight:bold;margin:2px 0}.small{font-size:8px;margin-top:2px}
canvas{display:block;margin:4px auto}${look.css}$guides$mono</style></head><body>
<div class="sheet">
$cards
</div>
<script>$qrJs</script>
<script>if(window.QRious)document.querySelectorAll('canvas[data-qr]').forEach(function(c){new QRious({element:c,value:c.getAttribute('data-qr'),size:c.width,level:'M'})});</script>
</body></html>"""
    }

    /** & first, so the entities added after it are not escaped twice. */
    private fun e(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
