/*
 * Builds one self-contained HTML report from a list of Entry records, with the stylesheet and
 * script inlined and no links. render groups entries by app, writes a header with one tab per app
 * plus a search box, then the summary pane (renderSummary) and one pane of cards per app
 * (renderCard). PageStats supplies the topics, facts, reactions, frequent words, places, links and
 * hour counts, and this object only lays them out. The app order from render fixes tab order, pane
 * order and every app colour, so the flow bands, the legend and the breakdown bars agree. The
 * embedded script relies on the ids and classes written here: sum, q, hits, pick, .pane, .tab,
 * .rec, .band and .chip.
 */
package com.bralezo

/**
 * 記録を 1 枚の HTML に組む。**サーバも外部アセットもない**。
 *
 * 出力は 1 ファイルで完結していて、**リンクはひとつも張らない**。
 *
 * 語・反応数・地名・リンクの抽出は [PageStats] に任せ、ここではその結果を並べる。
 */
object PageHtml {

    /**
     * Colours live in custom properties. Dark values apply under the dark media query unless the
     * root has data-theme="light", and data-theme="dark" forces them. The .on, .short, .open,
     * .big, .mid, .nod and .iffy classes are set by the Kotlin output or by PAGE_JS. The unmasked
     * rule for .rec.short and .rec.open wins over the later masked .rec pre rule because of higher
     * specificity, not because of order.
     */
    private const val PAGE_CSS = """:root{
  --ground:#F2F3F6;--card:#FFF;--ink:#14161C;--muted:#5C5F70;--faint:#8D90A2;
  --line:#E3E4EB;--brand:#5B5BD6;--soft:#ECECFB;--hot:#CE4B33;--bar:#FFF;
  --mono:ui-monospace,"SF Mono","Cascadia Mono",Menlo,Consolas,monospace;
}
@media(prefers-color-scheme:dark){:root:not([data-theme="light"]){
  --ground:#0B0C11;--card:#15171E;--ink:#E8E9F1;--muted:#9497AB;--faint:#63667E;
  --line:#232630;--brand:#8B8BF0;--soft:#1B1C2E;--hot:#E8735C;--bar:#101219;
}}
:root[data-theme="dark"]{
  --ground:#0B0C11;--card:#15171E;--ink:#E8E9F1;--muted:#9497AB;--faint:#63667E;
  --line:#232630;--brand:#8B8BF0;--soft:#1B1C2E;--hot:#E8735C;--bar:#101219;
}
*{box-sizing:border-box}
body{margin:0;background:var(--ground);color:var(--ink);
  font-family:"Hiragino Sans","Noto Sans JP","Yu Gothic",Meiryo,system-ui,sans-serif;
  font-size:15px;line-height:1.7;font-feature-settings:"palt" 1;
  -webkit-font-smoothing:antialiased}

header{position:sticky;top:0;z-index:9;background:var(--bar);
  border-bottom:1px solid var(--line)}
.bar{display:flex;align-items:baseline;gap:10px;padding:12px 16px 10px;
  max-width:820px;margin-inline:auto}
.bar b{font-size:16px}
.bar span{font-family:var(--mono);font-size:11px;color:var(--faint)}
nav{display:flex;gap:6px;overflow-x:auto;padding:0 16px 8px;
  max-width:820px;margin-inline:auto;scrollbar-width:none}
nav::-webkit-scrollbar{display:none}
.tab{flex:0 0 auto;background:none;border:0;border-radius:999px;padding:7px 14px;
  font:inherit;font-size:13.5px;color:var(--muted);cursor:pointer;white-space:nowrap}
.tab i{font-family:var(--mono);font-style:normal;font-size:10.5px;
  margin-left:6px;opacity:.7}
.tab.on{background:var(--brand);color:#fff}
.tab:focus-visible{outline:2px solid var(--brand);outline-offset:2px}
.find{padding:0 16px 10px;max-width:820px;margin-inline:auto;
  display:flex;align-items:center;gap:10px}
#q{flex:1;min-width:0;padding:9px 13px;border-radius:9px;border:1px solid var(--line);
  background:var(--ground);color:var(--ink);font:inherit;font-size:14px}
#q:focus-visible{outline:2px solid var(--brand);outline-offset:1px}
#hits{font-family:var(--mono);font-size:11px;color:var(--faint);white-space:nowrap}

main{max-width:820px;margin-inline:auto;padding:14px 16px 72px}
.pane{display:none}
.pane.on{display:block}

h2{font-size:13px;margin:26px 0 4px;color:var(--faint);font-weight:700;
  letter-spacing:.02em}
h2:first-child{margin-top:4px}
.note{font-size:11.5px;color:var(--faint);margin:0 0 10px}
.card{background:var(--card);border:1px solid var(--line);border-radius:12px;
  padding:14px 16px;margin:10px 0}

.kpis{display:grid;grid-template-columns:repeat(3,1fr);gap:9px;margin-bottom:6px}
.kpi{background:var(--card);border:1px solid var(--line);border-radius:12px;padding:12px 14px}
.kpi b{display:block;font-size:21px;letter-spacing:-.02em;
  font-variant-numeric:tabular-nums}
.kpi span{font-family:var(--mono);font-size:10px;letter-spacing:.09em;
  text-transform:uppercase;color:var(--faint)}

h3{font-size:14.5px;margin:0 0 9px;display:flex;align-items:baseline;gap:8px}
h3 i{font-family:var(--mono);font-style:normal;font-size:10.5px;color:var(--faint)}
.quote{font-size:13.5px;margin:0 0 7px;padding-left:11px;color:var(--muted);
  border-left:2px solid var(--line)}
.quote:last-child{margin-bottom:0}

.hotrow{display:grid;grid-template-columns:auto 1fr;gap:11px;align-items:baseline;
  padding:7px 0;border-top:1px solid var(--line)}
.hot .hotrow:first-child{border-top:0;padding-top:0}
.up{font-family:var(--mono);color:var(--hot);font-weight:700;min-width:36px;
  text-align:right;font-variant-numeric:tabular-nums;font-size:13px}
.hotrow b{font-weight:600;font-size:13.5px;display:block}
.hotrow i{font-family:var(--mono);font-style:normal;font-size:10.5px;color:var(--faint)}

.chips{display:flex;flex-wrap:wrap;gap:7px}
.chip{background:var(--soft);border:0;border-radius:999px;padding:6px 12px;
  font:inherit;font-size:13px;color:var(--brand);cursor:pointer}
.chip i{font-family:var(--mono);font-style:normal;font-size:10px;
  margin-left:6px;opacity:.75}
.chip:focus-visible{outline:2px solid var(--brand);outline-offset:2px}
/* 回数の比で大きさを変える。よく出た語が**探さずに目に入る** */
.chip.mid{font-size:15px;padding:7px 14px}
.chip.big{font-size:17.5px;padding:8px 16px;font-weight:700;
  background:var(--brand);color:#fff}
.chip.big i{opacity:.85}

.barrow{display:grid;grid-template-columns:auto minmax(72px,1fr) 2fr auto;
  gap:9px;align-items:center;padding:5px 0}
.dot{width:9px;height:9px;border-radius:3px}
.nm{font-size:13px;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}
.track{background:var(--soft);border-radius:999px;height:9px;overflow:hidden}
.track i{display:block;height:100%;border-radius:999px;min-width:3px}
.pct{font-family:var(--mono);font-size:11px;color:var(--faint);
  font-variant-numeric:tabular-nums;min-width:34px;text-align:right}

/* この回の流れ。**位置が時刻・幅が映っていた時間** */
.flow{position:relative;height:34px;background:var(--soft);border-radius:8px;
  overflow:hidden;cursor:pointer}
.flow i{position:absolute;top:0;height:100%;border-radius:2px}
/* 測れなかった記録は**見た目を変える**。実測の帯と混ぜない */
.flow i.nod{opacity:.5;height:38%;top:31%}
.flow i.on{outline:2px solid var(--ink);outline-offset:-2px}
.pick{font-family:var(--mono);font-size:11.5px;color:var(--muted);
  margin:8px 0 0;min-height:1.2em}
.legend{display:flex;flex-wrap:wrap;gap:6px 14px;margin-top:11px}
.leg{display:flex;align-items:center;gap:6px;font-size:12.5px;color:var(--muted)}
.leg i{width:9px;height:9px;border-radius:3px;flex:0 0 auto}
.leg b{font-family:var(--mono);font-size:11px;color:var(--faint);font-weight:400}

.two{display:grid;grid-template-columns:1fr 1fr;gap:18px}
@media(max-width:520px){.two{grid-template-columns:1fr}}
h5{font-family:var(--mono);font-size:10px;letter-spacing:.1em;text-transform:uppercase;
  color:var(--faint);margin:0 0 7px;font-weight:600}
.kv{display:flex;justify-content:space-between;gap:10px;font-size:13px;padding:2px 0}
.kv span{overflow:hidden;text-overflow:ellipsis;white-space:nowrap}
.kv i{font-family:var(--mono);font-style:normal;font-size:11px;color:var(--faint);
  font-variant-numeric:tabular-nums}
/* OCR で読んだリンク先の印。**開けないもの**であることを色でも出す */
.iffy{color:var(--hot);font-family:var(--mono);font-weight:700;margin-right:2px}

.hours{display:flex;align-items:flex-end;gap:3px;height:60px}
.hours i{flex:1;background:var(--brand);border-radius:2px 2px 0 0;min-height:2px;opacity:.85}
.hx{display:flex;justify-content:space-between;font-family:var(--mono);font-size:10px;
  color:var(--faint);margin-top:5px}

.rec time{font-family:var(--mono);font-size:10.5px;color:var(--faint);
  letter-spacing:.03em}
.rec h4{font-size:15px;margin:3px 0 6px;line-height:1.5;font-weight:700}
.rec pre{white-space:pre-wrap;word-break:break-word;font:inherit;font-size:13.5px;
  color:var(--muted);margin:0;max-height:5.4em;overflow:hidden;position:relative}
.rec.open pre{max-height:none}
.rec.short pre,.rec.open pre{mask-image:none;-webkit-mask-image:none}
.rec pre{-webkit-mask-image:linear-gradient(#000 60%,transparent);
  mask-image:linear-gradient(#000 60%,transparent)}
.more{background:none;border:0;padding:6px 0 0;font:inherit;font-size:12.5px;
  color:var(--brand);cursor:pointer}
.rec.short .more{display:none}
.more:focus-visible{outline:2px solid var(--brand);outline-offset:2px}
mark{background:var(--brand);color:#fff;border-radius:2px}

footer{max-width:820px;margin:0 auto;padding:0 16px 60px;font-size:11px;
  color:var(--faint);line-height:1.9;text-align:center}"""

    /**
     * Runs once at the end of body. raw keeps each card's original pre text before any
     * highlighting, so clearing the search can restore it. `${'$'}` is a Kotlin raw-string
     * template that emits a literal dollar sign, so the browser sees `$&` and `${}` in the regex.
     * run hides cards without a case-insensitive match and wraps matches in mark, escaping the
     * pieces. It picks the hit label by index from the newline-separated data-n list. It switches
     * tabs only while the summary pane is showing and another pane has at least one visible match.
     */
    private const val PAGE_JS = """(function(){
  var panes=[].slice.call(document.querySelectorAll('.pane'));
  var tabs=[].slice.call(document.querySelectorAll('.tab'));
  var recs=[].slice.call(document.querySelectorAll('.rec'));
  var q=document.getElementById('q'),hits=document.getElementById('hits');
  var raw=recs.map(function(r){return r.querySelector('pre').textContent;});

  // 短いものには「ぜんぶ見る」を出さない。押せるのに何も起きないボタンは害
  // 隠れたペインでは高さが 0 になるので、測る間だけ全ペインを出す
  panes.forEach(function(p){p.style.display='block';});
  recs.forEach(function(r){
    var pre=r.querySelector('pre');
    if(pre.scrollHeight<=pre.clientHeight+2)r.classList.add('short');
  });
  panes.forEach(function(p){p.style.display='';});

  function show(id){
    panes.forEach(function(p){p.classList.toggle('on',p.id===id);});
    tabs.forEach(function(t){t.classList.toggle('on',t.dataset.t===id);});
    window.scrollTo(0,0);
  }
  tabs.forEach(function(t){t.addEventListener('click',function(){show(t.dataset.t);});});
  document.querySelectorAll('.more').forEach(function(b){
    b.addEventListener('click',function(){
      var r=b.closest('.rec'),open=r.classList.toggle('open');
      b.textContent=open?b.dataset.less:b.dataset.more;
    });
  });

  // ── 流れの帯。**`title` はスマホでは出ない**ので、押したら下に出す。
  //    帯が伝えるべき「いつ・どのアプリ・どれだけ映っていたか」は、
  //    これが無いと**スマホでは一切読めない**
  var pick=document.getElementById('pick');
  if(pick){
    document.querySelectorAll('.flow .band').forEach(function(b){
      b.addEventListener('click',function(){
        document.querySelectorAll('.flow .band.on').forEach(function(o){
          o.classList.remove('on');});
        b.classList.add('on');
        var held=b.dataset.held;
        pick.textContent=b.dataset.at+'  '+b.dataset.app+(held?('  '+held):'');
      });
    });
  }

  function esc(s){return s.replace(/[&<>]/g,function(c){
    return {'&':'&amp;','<':'&lt;','>':'&gt;'}[c];});}

  function run(t){
    var n=0;
    recs.forEach(function(r,i){
      var pre=r.querySelector('pre');
      if(!t){r.style.display='';pre.textContent=raw[i];
        r.classList.remove('open');return;}
      var ok=raw[i].toLowerCase().indexOf(t.toLowerCase())>=0;
      r.style.display=ok?'':'none';
      if(ok){n++;r.classList.add('open');
        pre.innerHTML=raw[i].split(
          new RegExp('('+t.replace(/[.*+?^${'$'}{}()|[\]\\]/g,'\\${'$'}&')+')','gi')).map(
          function(m,k){return k%2?'<mark>'+esc(m)+'</mark>':esc(m);}).join('');}
    });
    hits.textContent=t?hits.dataset.n.split('\n')[n]:'';
    // 当たったものが多いタブへ自動で移る。探した人を迷子にしない
    if(t){
      var best=null,bn=-1;
      panes.forEach(function(p){
        if(p.id==='sum')return;
        var c=[].slice.call(p.querySelectorAll('.rec')).filter(
          function(r){return r.style.display!=='none';}).length;
        if(c>bn){bn=c;best=p.id;}
      });
      if(best&&bn>0&&document.querySelector('.pane.on').id==='sum')show(best);
    }
  }
  q.addEventListener('input',function(){run(q.value.trim());});
  document.querySelectorAll('.chip').forEach(function(c){
    c.addEventListener('click',function(){
      q.value=c.dataset.w;run(c.dataset.w);
    });
  });
})();"""

    /** 1 件ぶんの記録。生成の入力はこれだけ */
    data class Entry(
        val app: String,
        val appLabel: String,
        val stampLabel: String,
        val hour: Int,
        val text: String,
        /** 取れた時だけ値が入る（0 は不明）。dwellMs は「見ていた時間」ではなく「その画面が出ていた時間」 */
        val atMillis: Long = 0L,
        val dwellMs: Long = 0L,
        /** 正確に取れた記録か。リンクの確かさの判定に使う */
        val exact: Boolean = false
    )

    /**
     * 画面に出すラベル一式。既定値は英語。
     */
    data class Labels(
        val title: String = "What you saw",
        val summaryTab: String = "Summary",
        val searchPlaceholder: String = "Search",
        val hits: (Int) -> String = { "$it" },
        val statRecords: String = "records",
        val statChars: String = "characters",
        val statApps: String = "apps",
        val topics: String = "What you were looking at",
        val topicsNote: String = "Lines pulled straight from the record, wherever that word appeared",
        val facts: String = "Numbers that came up",
        val reactions: String = "Most reacted to",
        val comments: String = "comments",
        val words: String = "Frequent words",
        val wordsNote: String = "Tap one to filter by it",
        val placesLinks: String = "Places and links",
        val places: String = "Communities",
        val links: String = "Links",
        val linksNote: String =
            "? was read off the screen by OCR — one wrong character is a different address, and the original image is gone. Do not open these as-is.",
        val hours: String = "When you were looking",
        val flow: String = "How this session went",
        val flowNote: String =
            "Each band is how long that screen stayed up — not how long you looked at it",
        val breakdown: String = "By app",
        val minutes: (Int) -> String = { "${it}m" },
        val seconds: (Int) -> String = { "${it}s" },
        val times: (Int) -> String = { "${it}×" },
        val showAll: String = "Show all",
        val collapse: String = "Collapse",
        val empty: String = "Nothing recorded.",
        val footer: String =
            "This page was built entirely on your device. Screen Ghost does not connect to the internet.<br>" +
                "It only counts and quotes. <b>It does not summarize</b> — that is the job of the AI you hand it to."
    )

    /** アプリ別の色相。比率の棒・流れの帯・凡例で同じ色を使う */
    private val HUES = intArrayOf(244, 172, 28, 330, 128, 200, 62, 292)

    /** 流れの帯を描く最長の経過時間[ms]（8 時間）。これを超える回は時刻帯に譲る */
    private const val MAX_FLOW_SPAN = 8 * 60 * 60 * 1000L

    /** 帯の最小幅（千分率）。測れなかった記録もこの幅で描く */
    private const val MIN_FLOW_WIDTH = 3.0

    /** 最多語の回数がこれ未満のうちはチップの大きさを変えない */
    private const val MIN_TOP_COUNT_FOR_SIZING = 5

    /** 時刻の早い順 */
    private val byAtMillis = Comparator<Entry> { a, b -> a.atMillis.compareTo(b.atMillis) }

    /** 合計文字数の多い順 */
    private val byTotalDescending = Comparator<Triple<String, List<Entry>, Int>> { a, b -> b.third - a.third }

    /** アプリのまとまりを件数の多い順に並べる（タブ・ペイン・凡例の並び） */
    private val byAppSizeDescending =
        Comparator<Pair<String, List<Entry>>> { a, b -> b.second.size - a.second.size }

    /** 記録一式から 1 ファイルで完結する HTML を組む */
    fun render(
        entries: List<Entry>,
        rangeLabel: String,
        labels: Labels = Labels(),
        lang: String = "en",
    ): String {
        // With no entries, the page is a bare message with no stylesheet, script, tabs or panes,
        // so nothing below has to cope with an empty list.
        if (entries.isEmpty()) {
            return "<!doctype html><html lang=\"${esc(lang)}\"><head><meta charset=\"utf-8\">" +
                "<title>${esc(labels.title)} — Screen Ghost</title></head>" +
                "<body><p>${esc(labels.empty)}</p></body></html>"
        }
        // Every entry's text is split into lines, each line is trimmed and blank lines are
        // dropped. This flat list feeds all PageStats calls except links, which get untrimmed
        // lines split by exactness.
        val lines = entries.flatMap { it.text.lineSequence().map { line -> line.trim() }.toList() }.filter { it.isNotEmpty() }
        // groupBy keeps first-seen key order and sortedWith is stable, so apps with equal counts
        // stay in order of first appearance. The index in this list decides tab order, pane order
        // and hue.
        val byApp = entries.groupBy { it.app }.toList().sortedWith(byAppSizeDescending)

        // The capacity is only an initial size guess of twice the text length; the builder grows
        // past it as needed.
        val sb = StringBuilder(entries.sumOf { it.text.length } * 2)
        sb.append("<!doctype html><html lang=\"").append(esc(lang)).append("\"><head><meta charset=\"utf-8\">")
        sb.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
        sb.append("<meta name=\"color-scheme\" content=\"light dark\">")
        sb.append("<title>").append(esc(labels.title)).append(" — Screen Ghost</title>")
        sb.append("<style>").append(PAGE_CSS).append("</style></head><body>")

        // ── ヘッダ ──
        sb.append("<header><div class=\"bar\"><b>").append(esc(labels.title)).append("</b>")
        // rangeLabel is caller-supplied text shown beside the title, escaped like every other
        // label.
        sb.append("<span>").append(esc(rangeLabel)).append("</span></div>")
        // The summary tab starts "on", and its pane in renderSummary also starts "on". The two must
        // agree, or the page would open with no pane visible.
        sb.append("<nav id=\"tabs\"><button class=\"tab on\" data-t=\"sum\">")
        // The summary tab carries data-t="sum", which matches the summary pane id, so show() can
        // pair them.
        sb.append(esc(labels.summaryTab)).append("</button>")
        for ((app, es) in byApp) {
            // idOf gives the tab's data-t and the pane's id from the same app string, and show()
            // toggles panes by comparing the two.
            sb.append("<button class=\"tab\" data-t=\"").append(esc(idOf(app))).append("\">")
            // groupBy never produces an empty group, so first() always has an element. The tab
            // shows that entry's appLabel and the group size.
            sb.append(esc(es.first().appLabel)).append("<i>").append(es.size).append("</i></button>")
        }
        // autocomplete is off. The script runs the filter on every input event, using the trimmed
        // value.
        sb.append("</nav><div class=\"find\"><input id=\"q\" type=\"search\" autocomplete=\"off\" ")
        sb.append("placeholder=\"").append(esc(labels.searchPlaceholder)).append("\">")
        // The script shows the n-th of these lines as the hit count, since it cannot call labels.hits.
        sb.append("<span id=\"hits\" data-n=\"")
            .append(esc((0..entries.size).joinToString("\n") { labels.hits(it) })).append("\"></span></div></header>")

        // The summary pane comes first, then one pane per app in the same order as the tabs.
        sb.append("<main>")
        renderSummary(sb, entries, lines, byApp, labels)

        // Each app pane lists its cards in the order the entries were given, not sorted by time.
        for ((app, es) in byApp) {
            sb.append("<section class=\"pane\" id=\"").append(esc(idOf(app))).append("\">")
            for (e in es) renderCard(sb, e, labels)
            sb.append("</section>")
        }
        sb.append("</main>")
        // The footer label is appended without esc, so it is inserted as HTML; the default uses br
        // and b tags.
        sb.append("<footer>").append(labels.footer).append("</footer>")
        // The script comes after all content, so its querySelectorAll calls see every pane, tab,
        // card, band and chip.
        sb.append("<script>").append(PAGE_JS).append("</script></body></html>")
        return sb.toString()
    }

    /**
     * Writes the summary pane as KPIs, breakdown, topics, facts, reactions, words, and places with
     * links, then either the flow or the hour columns. Every section except the KPIs is skipped
     * when it has nothing to show.
     */
    private fun renderSummary(
        sb: StringBuilder,
        entries: List<Entry>,
        lines: List<String>,
        byApp: List<Pair<String, List<Entry>>>,
        labels: Labels
    ) {
        // This pane starts with class on and id sum. The script skips it when counting hits and
        // auto-switches only away from it.
        sb.append("<section class=\"pane on\" id=\"sum\">")
        sb.append("<div class=\"kpis\">")
        kpi(sb, entries.size.toString(), labels.statRecords)
        // The character KPI uses group(), so for example 12345 shows as 12,345.
        kpi(sb, group(entries.sumOf { it.text.length }), labels.statChars)
        kpi(sb, byApp.size.toString(), labels.statApps)
        sb.append("</div>")

        // ── アプリ別の比率 ──
        renderBreakdown(sb, byApp, labels)

        // 話題候補（語と、それが出た元の行）
        val topics = PageStats.topics(lines)
        // Each topic card shows the word, its count through labels.times, and the source lines
        // PageStats attached to it.
        if (topics.isNotEmpty()) {
            head(sb, labels.topics, labels.topicsNote)
            for (t in topics) {
                sb.append("<div class=\"card topic\"><h3>").append(esc(t.word))
                sb.append("<i>").append(esc(labels.times(t.count))).append("</i></h3>")
                for (line in t.lines) sb.append("<p class=\"quote\">").append(esc(line)).append("</p>")
                sb.append("</div>")
            }
        }

        // 数値の出てくる文
        val facts = PageStats.facts(lines)
        // Facts are whole lines returned by PageStats, all quoted inside a single card.
        if (facts.isNotEmpty()) {
            head(sb, labels.facts, null)
            sb.append("<div class=\"card\">")
            for (f in facts) sb.append("<p class=\"quote\">").append(esc(f)).append("</p>")
            sb.append("</div>")
        }

        // 反応数つきの見出し
        val heads = PageStats.reactions(lines)
        // The upvote and comment numbers are appended unescaped as values; only the title and the
        // comments label are escaped.
        if (heads.isNotEmpty()) {
            head(sb, labels.reactions, null)
            sb.append("<div class=\"card hot\">")
            for (h in heads) {
                sb.append("<div class=\"hotrow\"><span class=\"up\">").append(h.up).append("</span>")
                sb.append("<span><b>").append(esc(h.title)).append("</b>")
                sb.append("<i>").append(h.comments).append(" ").append(esc(labels.comments)).append("</i></span></div>")
            }
            sb.append("</div>")
        }

        // 頻出語（タップで検索欄へ入る）
        val words = PageStats.topWords(lines, 18)
        // Each chip's data-w holds the word. A click copies it into the search box and runs the
        // same filter as typing.
        if (words.isNotEmpty()) {
            head(sb, labels.words, labels.wordsNote)
            // 最多の回数が少ないうちは大きさを変えない
            val top = words.first().count.coerceAtLeast(1)
            // Sizing turns on only when that maximum is at least 5. With top = 12, counts of 6 or
            // more get big, counts of 3 to 5 get mid, and smaller counts get no extra class.
            val sized = top >= MIN_TOP_COUNT_FOR_SIZING
            sb.append("<div class=\"card chips\">")
            for (w in words) {
                val cls = if (!sized) "" else when {
                    w.count * 2 >= top -> " big"
                    w.count * 4 >= top -> " mid"
                    else -> ""
                }
                sb.append("<button class=\"chip").append(cls).append("\" data-w=\"").append(esc(w.key)).append("\">")
                sb.append(esc(w.key)).append("<i>").append(w.count).append("</i></button>")
            }
            sb.append("</div>")
        }

        // 地名・リンク。**OCR で読んだリンクには印を付ける**
        val places = PageStats.places(lines)
        // These link inputs keep lines untrimmed and blank, unlike lines. They are split by
        // Entry.exact so linksWithCertainty can mark which links came from exact records.
        val inexactLines = entries.filter { !it.exact }.flatMap { it.text.lineSequence().toList() }
        val exactLines = entries.filter { it.exact }.flatMap { it.text.lineSequence().toList() }
        val links = PageStats.linksWithCertainty(inexactLines, exactLines)
        // The section appears if either column has data. listCol and linkCol each write nothing
        // when their list is empty.
        if (places.isNotEmpty() || links.isNotEmpty()) {
            head(sb, labels.placesLinks, null)
            sb.append("<div class=\"card two\">")
            listCol(sb, labels.places, places)
            linkCol(sb, labels, links)
            sb.append("</div>")
        }

        // 流れが描けなかった時だけ、時刻帯の柱を出す
        if (!renderFlow(sb, entries, byApp, labels)) {
            // The result is indexed by hour 0 to 23. The max is floored at 1 so the percentage
            // division never divides by zero.
            val parsed = PageStats.byHour(entries.map { it.hour })
            val max = parsed.max().coerceAtLeast(1)
            head(sb, labels.hours, null)
            sb.append("<div class=\"card\"><div class=\"hours\">")
            for (h in 0..23) {
                // Heights are integer percentages of the busiest hour. With max 8 and 3 records, a
                // column is 37% high. The tooltip suffixes are fixed Japanese text, not labels.
                sb.append("<i style=\"height:").append(parsed[h] * 100 / max).append("%\" ")
                sb.append("title=\"").append(h).append("時 ").append(parsed[h]).append("件\"></i>")
            }
            // The axis shows only five reference hours, spread across the row by space-between.
            sb.append("</div><div class=\"hx\"><span>0</span><span>6</span><span>12</span>")
            sb.append("<span>18</span><span>23</span></div></div>")
        }
        sb.append("</section>")
    }

    /** アプリが 1 つだけの回は比較にならないので出さない */
    private fun renderBreakdown(sb: StringBuilder, byApp: List<Pair<String, List<Entry>>>, labels: Labels) {
        // Hues are assigned by position in byApp, which is ordered by record count. The rows are
        // ordered by character total, so a row's colour still matches its tab position, flow bands
        // and legend even when the row order differs.
        if (byApp.size < 2) return
        val hueOf = byApp.withIndex().associate { (i, p) -> p.first to hue(i) }
        val totals = byApp.map { (app, es) -> Triple(app, es, es.sumOf { it.text.length }) }
            .sortedWith(byTotalDescending)
        // Bar width is relative to the largest app, and the percentage is relative to the sum.
        // Totals of 600, 300 and 100 give widths 100, 50 and 16, and percentages 60, 30 and 10.
        // Integer division floors, so the percentages can add up to less than 100.
        val top = totals.first().third.toLong().coerceAtLeast(1)
        val sum = totals.sumOf { it.third.toLong() }.coerceAtLeast(1)
        head(sb, labels.breakdown, null)
        sb.append("<div class=\"card\">")
        for ((app, es, n) in totals) {
            // Every app in totals came from byApp, so the map lookup finds it, and the hue(0)
            // fallback only satisfies the nullable type.
            val color = hueOf[app] ?: hue(0)
            sb.append("<div class=\"barrow\"><span class=\"dot\" style=\"background:").append(color).append("\"></span>")
            sb.append("<span class=\"nm\">").append(esc(es.first().appLabel)).append("</span>")
            sb.append("<span class=\"track\"><i style=\"width:").append(n.toLong() * 100 / top)
            sb.append("%;background:").append(color).append("\"></i></span>")
            sb.append("<span class=\"pct\">").append(n.toLong() * 100 / sum).append("%</span>")
            sb.append("</div>")
        }
        sb.append("</div>")
    }

    /**
     * 1 回の記録の流れ。帯の位置が時刻、幅がその画面が出ていた時間（[Entry.dwellMs]）。
     * 時刻の取れた記録が 2 件未満、または経過が 0 以下か [MAX_FLOW_SPAN] を超える時は描かずに false を返す
     */
    private fun renderFlow(
        sb: StringBuilder,
        entries: List<Entry>,
        byApp: List<Pair<String, List<Entry>>>,
        labels: Labels
    ): Boolean {
        // Only entries with a positive atMillis are placed, because 0 means the time is unknown.
        // Sorting by time makes the first entry the origin.
        val timed = entries.filter { it.atMillis > 0 }.sortedWith(byAtMillis)
        // A single timed record cannot show a flow, so false sends renderSummary to the hour
        // columns.
        if (timed.size < 2) return false
        val t0 = timed.first().atMillis
        val end = timed.last()
        // The span runs from the first start to the latest end of any record's dwell, so every
        // band has room. Negative dwells count as 0.
        val span = timed.maxOf { it.atMillis + it.dwellMs.coerceAtLeast(0) } - t0
        // For example, starts at 0 and 500000 with a 100000 ms dwell on the second give a span of
        // 600000, which is within MAX_FLOW_SPAN, so the flow is drawn.
        if (span <= 0 || span > MAX_FLOW_SPAN) return false

        val hueOf = byApp.withIndex().associate { (i, p) -> p.first to hue(i) }
        head(sb, labels.flow, labels.flowNote)
        sb.append("<div class=\"card\"><div class=\"flow\">")
        // Positions and widths are in thousandths of the span, and pct turns them into CSS
        // percentages with one decimal.
        for (e in timed) {
            val dwell = e.dwellMs.coerceAtLeast(0)
            // Zero dwell is drawn at the minimum width. Otherwise, with span 600000, a 30000 ms
            // dwell gives 50, which is 5.0%, and a 1000 ms dwell gives 1.67, raised to 3.
            val width = if (dwell == 0L) MIN_FLOW_WIDTH else (dwell * 1000.0 / span).coerceAtLeast(MIN_FLOW_WIDTH)
            // Because span reaches every record's end, left plus width stays within 1000 unless
            // the minimum width widened a band. The clamp then moves that band left so it stays
            // inside the strip.
            val left = ((e.atMillis - t0) * 1000.0 / span).coerceIn(0.0, 1000.0 - width)
            // The script attaches its click handlers through the band class. nod marks a zero
            // dwell, drawn as a faded, shorter bar.
            sb.append("<i class=\"").append(if (dwell == 0L) "band nod" else "band")
            sb.append("\" style=\"left:").append(pct(left)).append("%;width:").append(pct(width))
            sb.append("%;background:").append(hueOf[e.app] ?: hue(0))
            sb.append("\" title=\"").append(esc(e.stampLabel)).append(" ").append(esc(e.appLabel))
            // タッチでは title が出ないので、押した時に出す内容を data-* にも持たせる
            sb.append("\" data-at=\"").append(esc(e.stampLabel))
            sb.append("\" data-app=\"").append(esc(e.appLabel))
                .append("\" data-held=\"").append(esc(heldLabel(dwell, labels))).append("\"></i>")
        }
        sb.append("</div>")
        // The script wires band clicks only if #pick exists, which is true only when this flow
        // section was written.
        sb.append("<p class=\"pick\" id=\"pick\"></p>")
        // The right-hand label is the latest start time, not the latest dwell end that the span
        // reaches.
        sb.append("<div class=\"hx\"><span>").append(esc(timed.first().stampLabel)).append("</span><span>")
            .append(esc(end.stampLabel)).append("</span></div>")
        // 凡例はタブと同じ並び。色は位置で決まるので帯と一致する
        sb.append("<div class=\"legend\">")
        // Each legend entry sums its app's non-negative dwells and shows the total only when it is
        // above zero.
        for ((i, p) in byApp.withIndex()) {
            val held = p.second.sumOf { it.dwellMs.coerceAtLeast(0) }
            sb.append("<span class=\"leg\"><i style=\"background:").append(hue(i)).append("\"></i>")
                .append(esc(p.second.first().appLabel))
            if (held > 0) sb.append("<b>").append(esc(heldLabel(held, labels))).append("</b>")
            sb.append("</span>")
        }
        sb.append("</div></div>")
        return true
    }

    /** 出ていた時間を、1 分未満なら秒、それ以上なら分のラベルにする */
    private fun heldLabel(ms: Long, labels: Labels): String {
        // Durations are floored to whole seconds, then to whole minutes: 59999 ms gives the 59
        // seconds label and 125000 ms gives the 2 minutes label.
        val sec = ms / 1000
        return if (sec < 60) labels.seconds(sec.toInt()) else labels.minutes((sec / 60).toInt())
    }

    /** 千分率を 0.1 単位の CSS 百分率（0〜100 固定）に — ロケールの小数点に触らせない */
    private fun pct(v: Double): String { val t = (v / 10.0).coerceIn(0.0, 100.0); val r = Math.round(t * 10).toInt(); return "${r / 10}.${r % 10}" }

    /** 並び順だけで決まる色相 */
    private fun hue(i: Int) = "hsl(" + HUES[i % HUES.size] + " 58% 56%)"

    /**
     * Writes one card: the stamp, an optional headline from PageStats, the full text in pre, and a
     * toggle button.
     */
    private fun renderCard(sb: StringBuilder, e: Entry, labels: Labels) {
        // A null headline simply drops the h4. The script reads the pre text as the searchable raw
        // text.
        val head = PageStats.headline(e.text)
        sb.append("<article class=\"card rec\">")
        sb.append("<time>").append(esc(e.stampLabel)).append("</time>")
        if (head != null) sb.append("<h4>").append(esc(head)).append("</h4>")
        sb.append("<pre>").append(esc(e.text)).append("</pre>")
        // data-more and data-less hold both button labels, so the script can swap the text on each
        // toggle without calling back into labels.
        sb.append("<button class=\"more\" data-more=\"").append(esc(labels.showAll))
        sb.append("\" data-less=\"").append(esc(labels.collapse)).append("\">")
        sb.append(esc(labels.showAll)).append("</button>")
        sb.append("</article>")
    }

    /**
     * The note paragraph is written only for a non-null note.
     */
    private fun head(sb: StringBuilder, title: String, note: String?) {
        sb.append("<h2>").append(esc(title)).append("</h2>")
        if (note != null) sb.append("<p class=\"note\">").append(esc(note)).append("</p>")
    }

    /**
     * The value goes through esc as well, because it arrives as a string.
     */
    private fun kpi(sb: StringBuilder, n: String, label: String) {
        sb.append("<div class=\"kpi\"><b>").append(esc(n)).append("</b><span>")
            .append(esc(label)).append("</span></div>")
    }

    /**
     * Writes nothing when there are no items, so the two-column card can end up with a single
     * column.
     */
    private fun listCol(sb: StringBuilder, title: String, items: List<PageStats.Counted>) {
        if (items.isEmpty()) return
        sb.append("<div><h5>").append(esc(title)).append("</h5>")
        for (it in items) {
            sb.append("<div class=\"kv\"><span>").append(esc(it.key)).append("</span>")
            sb.append("<i>").append(it.count).append("</i></div>")
        }
        sb.append("</div>")
    }

    /**
     * リンク欄。確かなものには ✅、OCR で読んだものには ? の印を付け、
     * ? がひとつでもあれば注意書きを添える
     */
    private fun linkCol(sb: StringBuilder, labels: Labels, links: List<PageStats.Link>) {
        // With no links this returns without a heading, leaving room for the places column alone.
        if (links.isEmpty()) return
        sb.append("<div><h5>").append(esc(labels.links)).append("</h5>")
        for (l in links) {
            sb.append("<div class=\"kv\"><span>")
            // An exact link gets a check mark. Any other link gets a question mark styled with the
            // hot colour.
            sb.append(if (l.exact) "\u2705 " else "<b class=\"iffy\">?</b> ")
            sb.append(esc(l.key)).append("</span><i>").append(l.count).append("</i></div>")
        }
        // The warning note is added once, only when at least one link is not exact.
        if (links.any { !it.exact }) {
            sb.append("<p class=\"note\">").append(esc(labels.linksNote)).append("</p>")
        }
        sb.append("</div>")
    }

    /**
     * Every non-letter, non-digit character becomes an underscore behind a p_ prefix, so
     * com.example.app becomes p_com_example_app. isLetterOrDigit is Unicode-aware, so non-Latin
     * letters are kept.
     */
    private fun idOf(app: String) = "p_" + app.map { if (it.isLetterOrDigit()) it else '_' }.joinToString("")

    /** 3 桁区切り */
    private fun group(n: Int): String {
        // Works on the decimal string and inserts a comma before each digit whose remaining length
        // is a multiple of 3.
        val s = n.toString()
        val sb = StringBuilder()
        for (i in s.indices) {
            // For 1234567 the length is 7, so commas go before index 1 and index 4, giving
            // 1,234,567.
            if (i > 0 && (s.length - i) % 3 == 0) sb.append(',')
            sb.append(s[i])
        }
        return sb.toString()
    }

    /**
     * "&" must be replaced first, or the "&" inside "&lt;" and the other entities would be escaped
     * a second time. Quotes are escaped too because the same function fills attribute values such
     * as data-w and title.
     */
    private fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
